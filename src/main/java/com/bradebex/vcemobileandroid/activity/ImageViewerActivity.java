/*
 * Shows a question picture full-screen in a zoomable view, decoding it from a file under the app's
 * cache directory whose relative name comes from the launching intent. onCreate decodes the bitmap
 * first and builds the layout only when the application reports storage was not unmounted;
 * onDestroy recycles the bitmap. The action bar title and subtitle come from the shared exam
 * reader and exam manager holders.
 */
package com.bradebex.vcemobileandroid.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.bradebex.vcemobileandroid.widget.ZoomImageView;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.io.File;

public class ImageViewerActivity extends VceMobileActivity {
    /**
     * Extra key for the image path relative to getCacheDir(); onCreate reads it with no check, so
     * every caller must supply it.
     */
    protected static final String EXTRA_IMAGE_SRC = "image_src";

    @InjectView(R.id.image)
    private ZoomImageView mZoomImageView;

    private Bitmap mBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String imageSrc = getIntent().getExtras().getString(EXTRA_IMAGE_SRC);
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, so
        // mBitmap may be null from here on.
        mBitmap = BitmapFactory.decodeFile(new File(getCacheDir(), imageSrc).getAbsolutePath());

        if (!getVceMobileApplication().wasStorageUnmounted()) {
            setupViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers a failed decode, and isRecycled keeps recycle from running twice
        // on the same bitmap.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(CurrentExamFileReaderHolder.getInstance().get().getExamDisplayName());

        // The zero-based index is shown from 1, so index 0 of 20 questions reads as 1 and 20.
        getSupportActionBar().setSubtitle(getString(R.string.imageViewer_subtitle,
                CurrentExamManagerHolder.getInstance().get().getCurrentQuestionIndex() + 1,
                CurrentExamManagerHolder.getInstance().get().getQuestionCount()));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.question_image_viewer);
        // mZoomImageView is only filled by the injection in the previous call, so that call must
        // come first.
        mZoomImageView.setImageBitmap(mBitmap);
    }
}
