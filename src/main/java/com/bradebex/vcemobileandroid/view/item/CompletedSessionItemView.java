/*
 * Row view for the completed sessions list, showing a session's date-time, score and incorrect
 * count. It also shows either a checkbox or an arrow, depending on the list's choice mode. Child
 * views live in a ViewHolder that afterViews fills once the layout is inflated, so every setter
 * here needs afterViews to have run. Checkable is delegated to the checkbox, and a tap on the
 * checkbox is passed back to the list as an item click at the stored position.
 */
package com.bradebex.vcemobileandroid.view.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EViewGroup;

/**
 * Item widget for Completed Passages list.
 */
@EViewGroup(R.layout.view_completed_session_item)
public class CompletedSessionItemView extends RelativeLayout implements Checkable {
	/**
	 * Filled in place by Butter Knife; its fields stay null until afterViews runs.
	 */
	private final ViewHolder viewHolder = new ViewHolder();

	private ListView listView;
	private int position;

	public CompletedSessionItemView(Context context) {
		super(context);
	}

	public CompletedSessionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CompletedSessionItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Delegating to the checkbox lets the ListView's multiple-choice checked state appear on the
	 * box.
	 */
	@Override
	public void setChecked(boolean checked) {
		viewHolder.checkbox.setChecked(checked);
	}

	@Override
	public boolean isChecked() {
		return viewHolder.checkbox.isChecked();
	}

	@Override
	public void toggle() {
		viewHolder.checkbox.toggle();
	}

	public void setArrowIndicatorVisible(boolean visible) {
		viewHolder.arrowIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setScoreVisible(boolean visible) {
		viewHolder.score.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setIncorrectQuestionCountVisible(boolean visible) {
		viewHolder.incorrectQuestionCount.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setSessionDateTimeText(int textResId) {
		setSessionDateTimeText(getContext().getString(textResId));
	}

	public void setSessionDateTimeText(CharSequence text) {
		viewHolder.sessionDateTime.setText(text);
	}

	/**
	 * Takes a color resource id and resolves it here; passing a color value would be wrong.
	 */
	public void setSessionDateTimeTextColor(int colorResId) {
		viewHolder.sessionDateTime.setTextColor(getContext().getResources().getColor(colorResId));
	}

	public void setScore(int score) {
		viewHolder.score.setText(getContext().getString(R.string.completedPassages_score, score));
	}

	/**
	 * The format arguments go incorrect first, then total: a call with (20, 3) passes 3 and then
	 * 20 to completedPassages_incorrect.
	 */
	public void setIncorrectQuestionCount(int totalQuestionCount, int incorrectQuestionCount) {
		viewHolder.incorrectQuestionCount.setText(getContext().getString(
				R.string.completedPassages_incorrect, incorrectQuestionCount, totalQuestionCount
		));
	}

	/**
	 * Must be called before the checkbox can be clicked, since checkboxClicked uses the list and
	 * position stored here. In multiple-choice mode the checkbox shows and the arrow hides; any
	 * other mode shows only the arrow.
	 */
	public void setListView(ListView listView, int position) {
		this.listView = listView;
		this.position = position;

		boolean multiChoiceMode = listView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE;

		viewHolder.checkbox.setVisibility(multiChoiceMode ? View.VISIBLE : View.GONE);
		viewHolder.arrowIndicator.setVisibility(multiChoiceMode ? View.GONE : View.VISIBLE);
	}

	@AfterViews
	void afterViews() {
		Views.inject(viewHolder, this);
	}

	/**
	 * Reports the tap as a click on this row at the stored position, with a null view and id 0.
	 * The list's own item-click handling then runs as for a row tap, including its checked-state
	 * toggling in multiple-choice mode.
	 */
	@Click(R.id.check)
	void checkboxClicked() {
		listView.performItemClick(
				null,
				position,
				0
		);
	}

	static final class ViewHolder {
		@InjectView(R.id.check)
		CheckBox checkbox;

		@InjectView(R.id.arrow)
		ImageView arrowIndicator;

		@InjectView(R.id.sessionDateTime)
		TextView sessionDateTime;

		@InjectView(R.id.score)
		TextView score;

		@InjectView(R.id.incorrectQuestionCount)
		TextView incorrectQuestionCount;
	}
}
