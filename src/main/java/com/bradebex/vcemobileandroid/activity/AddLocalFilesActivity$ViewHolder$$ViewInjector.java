/*
 * Looks up the file ListView in the given source and stores it in the view holder, throwing when
 * the layout lacks it; reset drops the reference again.
 */
package com.bradebex.vcemobileandroid.activity;

import android.view.View;
import android.widget.ListView;

import butterknife.Views;

import com.bradebex.vcemobileandroid.R;

public class AddLocalFilesActivity$ViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final AddLocalFilesActivity.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.files);
    // A wrong layout fails here at bind time instead of as a later null dereference in the
    // activity.
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131099708' for field 'files' was not found. If this field binding is optional add '@Optional'.");
    }
    target.files = (ListView)view;
  }

  public static void reset(AddLocalFilesActivity.ViewHolder target) {
    target.files = null;
  }
}
