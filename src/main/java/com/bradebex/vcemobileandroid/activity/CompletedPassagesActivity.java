/*
 * Lists the completed passages of the current exam. Tapping one rebuilds its ExamManager and opens
 * the review of its results. A long press opens a confirmation dialog for deleting that passage,
 * and the dialog's deletion callback rebuilds the list. The screen closes itself whenever no
 * completed passages remain. It registers in ActivitiesHolder as the ConcreteExamMode screen, so
 * starting a new question passage finishes it.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.CompletedPassagesAdapter;
import com.bradebex.vcemobileandroid.database.ExamPassage;
import com.bradebex.vcemobileandroid.dialog.DeleteExamPassageConfirmationDialog;
import com.bradebex.vcemobileandroid.exam.ExamManager;
import com.bradebex.vcemobileandroid.singletone.ActivitiesHolder;
import com.bradebex.vcemobileandroid.singletone.ActivityType;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

public class CompletedPassagesActivity extends VceMobileActivity implements AdapterView.OnItemClickListener, DeleteExamPassageConfirmationDialog.OnExamPassageDeletedListener {

    @InjectView(R.id.completedPassages)
    private ListView mCompletedPassagesListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the storage check, so startQuestionActivity can still finish this
        // screen even when its views were never built.
        ActivitiesHolder.getInstance().set(this, ActivityType.ConcreteExamMode);

        if (!getVceMobileApplication().wasStorageUnmounted()) {
            setupViews();
            setupListeners();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Needs the shared exam file reader to be set, because the subtitle is the exam's display
        // name.
        getSupportActionBar().setSubtitle(CurrentExamFileReaderHolder.getInstance().get().getExamDisplayName());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        View itemView = aMenuInfo.targetView;
        CompletedPassagesAdapter.DataWrapper dataWrapper = (CompletedPassagesAdapter.DataWrapper) itemView.getTag();
        DeleteExamPassageConfirmationDialog.newInstance(dataWrapper.getExamPassage()).show(getSupportFragmentManager(), null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CompletedPassagesAdapter.DataWrapper dataWrapper = (CompletedPassagesAdapter.DataWrapper) view.getTag();
        // Builds a manager from the stored passage rather than a list of question offsets, and
        // publishes it in the holder before the review screen starts.
        ExamManager examManager = new ExamManager(this, dataWrapper.getExamPassage());
        CurrentExamManagerHolder.getInstance().set(examManager);
        // true asks the review screen to show its score report menu item.
        ActivityMediator.getInstance(this).startInResultsModeReviewActivity(true);
    }

    @Override
    public void onExamPassageDeleted() {
        // Rebuilding after a deletion also closes the screen when the deleted passage was the last
        // one.
        setAdapter();
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.completed_passages);
        setAdapter();
    }

    private void setupListeners() {
        mCompletedPassagesListView.setOnItemClickListener(this);
        registerForContextMenu(mCompletedPassagesListView);
    }

    // Closes the screen once no completed passages remain
    private void setAdapter() {
        // Queries the passages of the exam in CurrentExamHolder on every call. An empty result
        // finishes the screen instead of showing an empty list.
        if (ExamPassage.getCompletedPassages(this, CurrentExamHolder.getInstance().get()).size() == 0) {
            finish();
        } else {
            // Keeps the scroll state across the adapter swap, so the list stays near its position
            // after a deletion.
            Parcelable listState = mCompletedPassagesListView.onSaveInstanceState();
            mCompletedPassagesListView.setAdapter(new CompletedPassagesAdapter(this, false));
            mCompletedPassagesListView.onRestoreInstanceState(listState);
        }
    }
}
