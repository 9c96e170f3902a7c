/*
 * Shows one exhibit image in a zoomable view. After the views are bound, the image passed as a
 * fragment argument is decoded to a bitmap and displayed. Each zoom change then tells the hosting
 * exhibits activity whether to block swipes. The bitmap is kept in a field so it can be recycled
 * when the fragment is destroyed.
 */
package com.bradebex.vcemobileandroid.fragment;

import android.graphics.Bitmap;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.activity.ExhibitsActivity;
import com.bradebex.vcemobileandroid.app.BaseFragment;
import com.bradebex.vcemobileandroid.reader.image.Image;
import com.bradebex.vcemobileandroid.view.ZoomImageView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_exhibit)
public class ExhibitFragment extends BaseFragment implements ZoomImageView.OnScaleFactorChangedListener {
    /**
     * A zoom above this blocks swiping: 1.2 blocks it, while 1.15 or less leaves it on.
     */
    private static final float MIN_SCALE_FACTOR_TO_BLOCK_SWIPE_EVENTS = 1.15f;

    @ViewById(R.id.exhibitImage)
    ZoomImageView exhibitImageView;
    @FragmentArg
    Image exhibitImage;

    private Bitmap exhibitImageBitmap;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (exhibitImageBitmap != null && !exhibitImageBitmap.isRecycled()) {
            exhibitImageBitmap.recycle();
        }
    }

    /**
     * The cast requires the host activity to be an ExhibitsActivity.
     */
    @Override
    public void onScaleFactorChanged(float scaleFactor) {
        ((ExhibitsActivity) getActivity()).setShouldBlockSwipeEvents(scaleFactor > MIN_SCALE_FACTOR_TO_BLOCK_SWIPE_EVENTS);
    }

    @AfterViews
    void afterViews() {
        exhibitImageBitmap = exhibitImage.createBitmap();
        exhibitImageView.setImageBitmap(exhibitImageBitmap);
        exhibitImageView.setOnScaleFactorChangedListener(this);
    }
}
