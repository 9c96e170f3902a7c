/*
 * Binds the four progress views, a text and a bar each for the current file and for the whole
 * batch, into the view holder, looking them up in turn so the first one missing throws; reset
 * nulls all four.
 */
package com.bradebex.vcemobileandroid.activity;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Views;

import com.bradebex.vcemobileandroid.R;

public class AddLocalFilesProgressActivity$ViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final AddLocalFilesProgressActivity.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.currentProgressText);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131099711' for field 'currentProgressText' was not found. If this field binding is optional add '@Optional'.");
    }
    target.currentProgressText = (TextView)view;
    // The field name differs from the view id here: the currentProgress view is stored in
    // currentProgressBar.
    view = finder.findById(source, R.id.currentProgress);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131099712' for field 'currentProgressBar' was not found. If this field binding is optional add '@Optional'.");
    }
    target.currentProgressBar = (ProgressBar)view;
    view = finder.findById(source, R.id.totalProgressText);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131099713' for field 'totalProgressText' was not found. If this field binding is optional add '@Optional'.");
    }
    target.totalProgressText = (TextView)view;
    // Same pattern as above: the totalProgress view is stored in totalProgressBar.
    view = finder.findById(source, R.id.totalProgress);
    if (view == null) {
      throw new IllegalStateException("Required view with id '2131099714' for field 'totalProgressBar' was not found. If this field binding is optional add '@Optional'.");
    }
    target.totalProgressBar = (ProgressBar)view;
  }

  /**
   * After reset the holder keeps no view references; a later inject binds them again.
   */
  public static void reset(AddLocalFilesProgressActivity.ViewHolder target) {
    target.currentProgressText = null;
    target.currentProgressBar = null;
    target.totalProgressText = null;
    target.totalProgressBar = null;
  }
}
