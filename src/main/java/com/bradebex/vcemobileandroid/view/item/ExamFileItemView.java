/*
 * Row view for the exam file list, showing a file's icon and name, and for directories how many
 * exam files they hold, plus a count of suspended sessions. bind fills all of this and uses the
 * list's choice mode to decide whether the checkbox, arrow and session count show. It needs
 * afterViews to have bound the ViewHolder first. Checkable goes to the checkbox, and a checkbox
 * tap is passed back to the list as an item click at the position given to bind.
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
import com.bradebex.vcemobileandroid.database.DatabaseHelper;
import com.bradebex.vcemobileandroid.exam.ExamFile;
import com.bradebex.vcemobileandroid.exam.ExamFileCollection;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.view_exam_file_item)
public class ExamFileItemView extends RelativeLayout implements Checkable {

	private final ViewHolder viewHolder = new ViewHolder();

	private ListView listView;
	private int position;

	public ExamFileItemView(Context context) {
		super(context);
	}

	public ExamFileItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExamFileItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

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

	/**
	 * A null exam file is rejected before any field or view changes. The sub-exam count text is
	 * set even for plain files, where that view is hidden.
	 */
	public void bind(ListView listView, int position, DatabaseHelper databaseHelper, ExamFile examFile) {
		if (examFile == null) {
			throw new IllegalArgumentException("Exam file cannot be null.");
		}

		this.listView = listView;
		this.position = position;

		viewHolder.examIcon.setImageDrawable(examFile.getIcon(getContext()));
		viewHolder.examDisplayName.setText(examFile.getDisplayName());

		viewHolder.subExamCount.setVisibility(examFile.isDirectory()
				? View.VISIBLE
				: View.GONE);
		// The children found here feed both the count text and, for a directory, the
		// suspended-session query.
		ExamFileCollection subExamFiles = examFile.getChildren(ExamFile.Filter.Files, true);
		viewHolder.subExamCount.setText(getContext().getString(R.string.examFiles_subExamCount, subExamFiles.size()));

		// For a directory, the session DAO is asked for the count over its child exam files. For a
		// plain file, it is asked for that file's own count.
		int suspendedSessionCount = examFile.isDirectory()
				? databaseHelper.getSessionDao().getExamsSuspendedSessionCount(databaseHelper, subExamFiles)
				: databaseHelper.getSessionDao().getExamSuspendedSessionCount(databaseHelper, examFile);

		viewHolder.sessionCountIndicator.setText(String.valueOf(suspendedSessionCount));

		boolean multiChoiceMode = listView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE;

		viewHolder.checkbox.setVisibility(multiChoiceMode
				? View.VISIBLE
				: View.GONE);
		viewHolder.arrowIcon.setVisibility(multiChoiceMode
				? View.GONE
				: View.VISIBLE);
		// Hidden in multiple-choice mode or when the count is zero. A directory with 2 suspended
		// sessions in single-choice mode shows "2" beside the arrow; in multiple-choice mode only
		// the checkbox shows.
		viewHolder.sessionCountIndicator.setVisibility(multiChoiceMode || suspendedSessionCount == 0
				? View.GONE
				: View.VISIBLE);
	}

	@AfterViews
	void afterViews() {
		Views.inject(viewHolder, this);
	}

	/**
	 * Uses the listView and position from the last bind, so bind must come first. The click with a
	 * null view and id 0 lets the list's own item-click handling and multiple-choice toggling run.
	 */
	@Click(R.id.check)
	void checkboxClicked() {
		listView.performItemClick(
				null,
				position,
				0
		);
	}

	static class ViewHolder {
		@InjectView(R.id.check)
		CheckBox checkbox;

		@InjectView(R.id.examIcon)
		ImageView examIcon;

		@InjectView(R.id.examDisplayName)
		TextView examDisplayName;

		@InjectView(R.id.subExamCount)
		TextView subExamCount;

		@InjectView(R.id.sessionCountIndicator)
		TextView sessionCountIndicator;

		@InjectView(R.id.arrowIcon)
		ImageView arrowIcon;
	}
}
