/*
 * Finds ExamFilesActivity's file ListView and its empty-list TextView in a source through the
 * finder and casts them to their field types. If either id is absent it throws
 * IllegalStateException. reset clears both references.
 */
package com.bradebex.vcemobileandroid.activity;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Views;

import com.bradebex.vcemobileandroid.R;

public class ExamFilesActivity$ViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final com.bradebex.vcemobileandroid.activity.ExamFilesActivity.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.examFiles);
    // Both views are required; a missing list stops injection before noExamFilesText is assigned.
    if (view == null) {
        throw new IllegalStateException("Required view with id '2131099730' for field 'examFiles' was not found. If this field binding is optional add '@Optional'.");
    }
    target.examFiles = (ListView) view;

    view = finder.findById(source, R.id.noExamFilesText);
    if (view == null) {
        throw new IllegalStateException("Required view with id '2131099731' for field 'noExamFilesText' was not found. If this field binding is optional add '@Optional'.");
    }
    target.noExamFilesText = (TextView) view;
  }

  public static void reset(ExamFilesActivity.ViewHolder target) {
    target.examFiles = null;
    target.noExamFilesText = null;
  }
}
