/*
 * Finds the description HtmlView and the start Button of ExamDescriptionActivity's holder in a
 * source through the given finder and casts them to their field types. If either id is absent it
 * throws IllegalStateException. reset sets both fields back to null so the holder drops the views.
 */
package com.bradebex.vcemobileandroid.activity;

import android.view.View;
import android.widget.Button;

import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.widget.HtmlView;

public class ExamDescriptionActivity$ViewHolder$$ViewInjector {
  public static void inject(Views.Finder finder, final com.bradebex.vcemobileandroid.activity.ExamDescriptionActivity.ViewHolder target, Object source) {
    View view;
    view = finder.findById(source, R.id.examDescription);
    // Both bindings are required; a missing description view stops injection before startExam is
    // assigned.
    if (view == null) {
        throw new IllegalStateException("Required view with id '2131099728' for field 'examDescription' was not found. If this field binding is optional add '@Optional'.");
    }
    target.examDescription = (HtmlView) view;

    view = finder.findById(source, R.id.startExam);
    if (view == null) {
        throw new IllegalStateException("Required view with id '2131099729' for field 'startExam' was not found. If this field binding is optional add '@Optional'.");
    }
    target.startExam = (Button) view;
  }

  public static void reset(ExamDescriptionActivity.ViewHolder target) {
    target.examDescription = null;
    target.startExam = null;
  }
}
