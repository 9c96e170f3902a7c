/*
 * Binds the nine views of a DownloadExamFileActivity.ViewHolder and clears them again. inject
 * looks up each id through the given finder in the source and casts the result into the matching
 * holder field. It throws IllegalStateException at the first id that is missing. reset sets every
 * field back to null.
 */
package com.bradebex.vcemobileandroid.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Views;

import com.bradebex.vcemobileandroid.R;

public class DownloadExamFileActivity$ViewHolder$$ViewInjector {
  /**
   * Lookups run in field order. If one fails, the fields bound before it keep their views and the
   * later ones are left untouched. A view of the wrong type throws ClassCastException when it is
   * cast.
   */
  public static void inject(final Views.Finder finder, final com.bradebex.vcemobileandroid.activity.DownloadExamFileActivity.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.contentContainer);
    // Every binding is required, so the layout searched must contain all nine ids.
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + 2131099718 + "' for field 'contentContainer' was not found. If this field binding is optional add '@Optional'.");
    }
    target.contentContainer = (LinearLayout) view;

    view = finder.findById(source, R.id.examTitle);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + 2131099719 + "' for field 'examTitle' was not found. If this field binding is optional add '@Optional'.");
    }
    target.examTitle = (TextView) view;

    view = finder.findById(source, R.id.downloadExamContainer);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + 2131099720 + "' for field 'downloadExamContainer' was not found. If this field binding is optional add '@Optional'.");
    }
    target.downloadExamContainer = (LinearLayout) view;

    view = finder.findById(source, R.id.downloadProgress);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + 2131099721 + "' for field 'downloadProgress' was not found. If this field binding is optional add '@Optional'.");
    }
    target.downloadProgress = (ProgressBar) view;

    view = finder.findById(source, R.id.downloadExam);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + 2131099723 + "' for field 'downloadExam' was not found. If this field binding is optional add '@Optional'.");
    }
    target.downloadExam = (Button) view;

    view = finder.findById(source, R.id.openExam);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + 2131099724 + "' for field 'openExam' was not found. If this field binding is optional add '@Optional'.");
    }
    target.openExam = (Button) view;

    view = finder.findById(source, R.id.addedDate);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + 2131099725 + "' for field 'addedDate' was not found. If this field binding is optional add '@Optional'.");
    }
    target.addedDate = (TextView) view;

    view = finder.findById(source, R.id.fileSize);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + 2131099726 + "' for field 'fileSize' was not found. If this field binding is optional add '@Optional'.");
    }
    target.fileSize = (TextView) view;

    view = finder.findById(source, R.id.progressIndicator);
    if (view == null) {
      throw new IllegalStateException("Required view with id '" + 2131099727 + "' for field 'progressIndicator' was not found. If this field binding is optional add '@Optional'.");
    }
    target.progressIndicator = (ProgressBar) view;
  }

  /**
   * After this, every holder field is null until inject runs again.
   */
  public static void reset(com.bradebex.vcemobileandroid.activity.DownloadExamFileActivity.ViewHolder target) {
    target.contentContainer = null;
    target.examTitle = null;
    target.downloadExamContainer = null;
    target.downloadProgress = null;
    target.downloadExam = null;
    target.openExam = null;
    target.addedDate = null;
    target.fileSize = null;
    target.progressIndicator = null;
  }
}
