package com.bradebex.vcemobileandroid.activity;

import butterknife.InjectView;
import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.app.BaseActivity;
import com.bradebex.vcemobileandroid.app.VceMobileApplication;
import com.bradebex.vcemobileandroid.util.PackageUtils;
import com.bradebex.vcemobileandroid.view.htmlview.HtmlView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.OptionsItem;

/**
 * Layout is set by the annotation. The view holder can only be bound once afterViews runs.
 */
@EActivity(R.layout.activity_about)
public class AboutActivity extends BaseActivity {
    private final ViewHolder viewHolder = new ViewHolder();

    @AfterViews
    void afterViews() {
        Views.inject(viewHolder, this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The about text takes two format arguments: the current edition's app name and the
        // installed version name.
        viewHolder.aboutInfo.setHtml(getString(R.string.aboutText,
                getString(VceMobileApplication.getEdition().getAppNameResId()),
                PackageUtils.getVersionName(this)));
    }

    @OptionsItem(android.R.id.home)
    void homeItemClicked() {
        finish();
    }

    /**
     * Views bound by Views.inject. The field stays null until afterViews.
     */
    static final class ViewHolder {
        @InjectView(R.id.aboutInfo) HtmlView aboutInfo;
    }
}
