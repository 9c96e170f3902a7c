/*
 * Lists the completed sessions of one exam record and lets the user delete several at once. A tap
 * opens that session's results in review mode. A long tap starts an action mode, switches the list
 * to multiple choice and checks the pressed row; later taps toggle checks and refresh the menu.
 * Delete opens a confirmation dialog holding the checked sessions, and when the dialog reports a
 * deletion the list is reloaded from the database. The activity closes as soon as no completed
 * sessions remain.
 */
package com.bradebex.vcemobileandroid.activity;

import android.util.SparseBooleanArray;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.list.CompletedSessionsAdapter;
import com.bradebex.vcemobileandroid.app.BaseActivity;
import com.bradebex.vcemobileandroid.database.table.ExamRecord;
import com.bradebex.vcemobileandroid.database.table.SessionRecord;
import com.bradebex.vcemobileandroid.dialog.DeleteSessionsConfirmationDialog;
import com.bradebex.vcemobileandroid.dialog.DeleteSessionsConfirmationDialog_;
import com.bradebex.vcemobileandroid.reader.Exam;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.ItemLongClick;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.ArrayList;
import java.util.List;

@EActivity(R.layout.activity_completed_sessions)
public class CompletedSessionsActivity extends BaseActivity implements ActionMode.Callback, DeleteSessionsConfirmationDialog.OnSessionsDeletedListener {

	@Extra
	Exam exam;
	@Extra
	ExamRecord examRecord;
	@ViewById(R.id.completedSessions)
	ListView completedSessionsListView;
	/**
	 * Non-null only while the selection action mode is active; item clicks use it to choose
	 * between toggling a check and opening results.
	 */
	private ActionMode actionMode;

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		mode.getMenuInflater().inflate(R.menu.sessions_context_menu, menu);
		// Copies the action bar title and subtitle so the action mode bar still names the exam.
		mode.setTitle(getSupportActionBar().getTitle());
		mode.setSubtitle(getSupportActionBar().getSubtitle());
		return true;
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Runs again on every invalidate, so Delete stays disabled while nothing is checked.
		menu.findItem(R.id.delete).setEnabled(!getCheckedSessions().isEmpty());
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		boolean result = false;

		List<SessionRecord> sessionRecords = getCheckedSessions();
		// Only Delete is handled; any other item returns false.
		switch (item.getItemId()) {
			case R.id.delete:
				DeleteSessionsConfirmationDialog_.builder()
						.sessions(sessionRecords.toArray(new SessionRecord[sessionRecords.size()]))
						.build()
						.show(getSupportFragmentManager(), null);
				result = true;
				break;
		}

		return result;
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		enableSessionsSelectingMode(false);
		// Cleared so the next long tap starts a fresh action mode.
		actionMode = null;
	}

	@Override
	public void onSessionsDeleted() {
		updateSessionList();
	}

	@AfterViews
	void afterViews() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setSubtitle(exam.getDisplayName());

		updateSessionList();
	}

	@OptionsItem(android.R.id.home)
	void homeItemClicked() {
		finish();
	}

	@ItemClick(R.id.completedSessions)
	void completedSessionsItemClicked(CompletedSessionsAdapter.ItemWrapper item) {
		// In multiple-choice mode the list has already toggled the row's check before this runs,
		// so only the menu needs refreshing.
		if (actionMode != null) {
			actionMode.invalidate();
		} else {
			ExamResultsModeReviewActivity_
					.intent(this)
					.exam(exam)
					.examRecord(examRecord)
					.sessionRecord(item.getSessionRecord())
					.showAsCompletedSessionResults(true)
					.start();
		}
	}

	@ItemLongClick(R.id.completedSessions)
	void completedSessionsItemLongClicked(int position) {
		// A long tap during selection is ignored. Otherwise the list enters multiple choice first,
		// so the synthetic click below checks the row and, through the click handler, enables
		// Delete.
		if (actionMode == null) {
			enableSessionsSelectingMode(true);
			actionMode = startActionMode(this);
			completedSessionsListView.performItemClick(null, position, 0);
		}
	}

	private void updateSessionList() {
		// Read anew from the database each time, so the list reflects deletions made by the
		// dialog.
		List<SessionRecord> sessionRecords = getDatabaseHelper().getSessionDao().getExamCompletedSessions(examRecord);

		if (sessionRecords.isEmpty()) {
			// Reached, for example, when the last remaining session has been deleted.
			finish();
		} else {
			completedSessionsListView.setAdapter(new CompletedSessionsAdapter(this, sessionRecords, false));
			// Drops old checks, which could now point at different sessions in the new adapter.
			completedSessionsListView.clearChoices();
		}
	}

	private void enableSessionsSelectingMode(boolean enable) {
		// Multiple choice lets taps toggle row checks; no-choice mode turns checking off. The
		// adapter is notified so every row is redrawn for the new mode.
		completedSessionsListView.setChoiceMode(enable ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		((BaseAdapter) completedSessionsListView.getAdapter()).notifyDataSetChanged();
		if (!enable) {
			completedSessionsListView.clearChoices();
		}
	}

	private List<SessionRecord> getCheckedSessions() {
		List<SessionRecord> sessionRecords = new ArrayList<SessionRecord>();

		SparseBooleanArray checkedItemPositions = completedSessionsListView.getCheckedItemPositions();
		CompletedSessionsAdapter adapter = (CompletedSessionsAdapter) completedSessionsListView.getAdapter();
		// Walks every adapter position; positions absent from the sparse array read as false. With
		// rows 0 and 2 of three checked, the result holds those two sessions in list order.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (checkedItemPositions.get(i)) {
				sessionRecords.add(adapter.getItem(i).getSessionRecord());
			}
		}

		return sessionRecords;
	}
}
