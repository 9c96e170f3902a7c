/*
 * Binds the about layout's HtmlView into AboutActivity's view holder: inject looks it up in the
 * given source and throws at once if the layout lacks it, and reset clears the field again.
 */
package com.bradebex.vcemobileandroid.activity;

import android.view.View;

import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.widget.HtmlView;

public class AboutActivity$ViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final AboutActivity.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.aboutInfo);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131099707' for field 'aboutInfo' was not found. If this field binding is optional add '@Optional'.");
    }
    target.aboutInfo = (HtmlView)view;
  }

  public static void reset(AboutActivity.ViewHolder target) {
    target.aboutInfo = null;
  }
}
