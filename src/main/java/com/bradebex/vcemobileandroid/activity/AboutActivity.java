/*
 * Shows an about screen whose HTML text is filled in once the layout exists, built from the app
 * name and the installed version name; the action bar's up button just closes the screen.
 */
package com.bradebex.vcemobileandroid.activity;

import butterknife.InjectView;
import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.util.PackageUtil;
import com.bradebex.vcemobileandroid.widget.HtmlView;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.OptionsItem;

@EActivity(R.layout.activity_about)
public class AboutActivity extends VceMobileActivity {
    /**
     * Filled by Views.inject in afterViews, so its field stays null until the layout has been set.
     */
    private final ViewHolder viewHolder = new ViewHolder();

    @AfterViews
    void afterViews() {
        // Must run before the holder is read below, otherwise aboutInfo is still null.
        Views.inject(viewHolder, this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The about text takes two format arguments: the app's name and the installed version
        // name.
        viewHolder.aboutInfo.loadData(getString(R.string.aboutText,
                getString(R.string.app_name),
                PackageUtil.getVersionName(this)));
    }

    /**
     * Up closes this screen instead of opening a parent, so the user returns to whichever screen
     * started it.
     */
    @OptionsItem(android.R.id.home)
    void homeItemClicked() {
        finish();
    }

    static final class ViewHolder {
        @InjectView(R.id.aboutInfo) HtmlView aboutInfo;
    }
}
