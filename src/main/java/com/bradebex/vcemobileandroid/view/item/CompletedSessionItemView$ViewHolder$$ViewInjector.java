/*
 * Binds the five child views of a completed-session row to the fields of
 * CompletedSessionItemView.ViewHolder, and clears them again. inject looks up each id through the
 * Butter Knife finder on the source view, in the order checkbox, arrow, date-time, score,
 * incorrect count. It stops with an IllegalStateException at the first id not found, leaving the
 * fields bound before it set. It is reached through Views.inject(viewHolder, this) in the item
 * view's afterViews.
 */
package com.bradebex.vcemobileandroid.view.item;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Views;

import com.bradebex.vcemobileandroid.R;

public class CompletedSessionItemView$ViewHolder$$ViewInjector
{
  public static void inject(Views.Finder finder, CompletedSessionItemView.ViewHolder target, Object source)
  {
    View view = finder.findById(source, R.id.check);
    if (view == null)
      throw new IllegalStateException("Required view with id '2131099774' for field 'checkbox' was not found. If this field binding is optional add '@Optional'.");
    // Each cast throws ClassCastException if the layout gives this id another widget type.
    target.checkbox = ((CheckBox)view);
    view = finder.findById(source, R.id.arrow);
    if (view == null)
      throw new IllegalStateException("Required view with id '2131099779' for field 'arrowIndicator' was not found. If this field binding is optional add '@Optional'.");
    target.arrowIndicator = ((ImageView)view);
    view = finder.findById(source, R.id.sessionDateTime);
    if (view == null)
      throw new IllegalStateException("Required view with id '2131099813' for field 'sessionDateTime' was not found. If this field binding is optional add '@Optional'.");
    target.sessionDateTime = ((TextView)view);
    view = finder.findById(source, R.id.score);
    if (view == null)
      throw new IllegalStateException("Required view with id '2131099814' for field 'score' was not found. If this field binding is optional add '@Optional'.");
    target.score = ((TextView)view);
    view = finder.findById(source, R.id.incorrectQuestionCount);
    if (view == null)
      throw new IllegalStateException("Required view with id '2131099815' for field 'incorrectQuestionCount' was not found. If this field binding is optional add '@Optional'.");
    target.incorrectQuestionCount = ((TextView)view);
  }

  /**
   * Nulls every bound field; the item view's setters would then fail until inject runs again.
   */
  public static void reset(CompletedSessionItemView.ViewHolder target)
  {
    target.checkbox = null;
    target.arrowIndicator = null;
    target.sessionDateTime = null;
    target.score = null;
    target.incorrectQuestionCount = null;
  }
}
