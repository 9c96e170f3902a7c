/*
 * Binds the six child views of an exam-file row to ExamFileItemView.ViewHolder, and clears them
 * again. inject finds each id through the Butter Knife finder on the source view, in the order
 * checkbox, icon, display name, sub-exam count, session count indicator, arrow icon. The first id
 * not found throws an IllegalStateException, leaving the fields bound before it set.
 * Views.inject(viewHolder, this) in the item view's afterViews reaches it.
 */
package com.bradebex.vcemobileandroid.view.item;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Views;

import com.bradebex.vcemobileandroid.R;

public class ExamFileItemView$ViewHolder$$ViewInjector
{
  public static void inject(Views.Finder finder, ExamFileItemView.ViewHolder target, Object source)
  {
    View view = finder.findById(source, R.id.check);
    if (view == null)
      throw new IllegalStateException("Required view with id '2131099774' for field 'checkbox' was not found. If this field binding is optional add '@Optional'.");
    // Each cast throws ClassCastException if the layout gives this id another widget type.
    target.checkbox = ((CheckBox)view);
    view = finder.findById(source, R.id.examIcon);
    if (view == null)
      throw new IllegalStateException("Required view with id '2131099775' for field 'examIcon' was not found. If this field binding is optional add '@Optional'.");
    target.examIcon = ((ImageView)view);
    view = finder.findById(source, R.id.examDisplayName);
    if (view == null)
      throw new IllegalStateException("Required view with id '2131099777' for field 'examDisplayName' was not found. If this field binding is optional add '@Optional'.");
    target.examDisplayName = ((TextView)view);
    view = finder.findById(source, R.id.subExamCount);
    if (view == null)
      throw new IllegalStateException("Required view with id '2131099778' for field 'subExamCount' was not found. If this field binding is optional add '@Optional'.");
    target.subExamCount = ((TextView)view);
    view = finder.findById(source, R.id.sessionCountIndicator);
    if (view == null)
      throw new IllegalStateException("Required view with id '2131099776' for field 'sessionCountIndicator' was not found. If this field binding is optional add '@Optional'.");
    target.sessionCountIndicator = ((TextView)view);
    view = finder.findById(source, R.id.arrowIcon);
    if (view == null)
      throw new IllegalStateException("Required view with id '2131099818' for field 'arrowIcon' was not found. If this field binding is optional add '@Optional'.");
    target.arrowIcon = ((ImageView)view);
  }

  /**
   * Nulls every field; bind and the Checkable methods would then fail until inject runs again.
   */
  public static void reset(ExamFileItemView.ViewHolder target)
  {
    target.checkbox = null;
    target.examIcon = null;
    target.examDisplayName = null;
    target.subExamCount = null;
    target.sessionCountIndicator = null;
    target.arrowIcon = null;
  }
}
