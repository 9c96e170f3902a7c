/*
 * Shows three lists for the opened exam (its modes, a preview of its uncompleted passages and a
 * preview of its completed ones) and sends a tap in each to the matching next screen. onCreate
 * inflates the layout and wires one shared click listener, but only when storage was not
 * unmounted. onResume then builds fresh adapters on every return. onItemClick tells the lists
 * apart by the parent view and reads each row's DataWrapper from the row view's tag, so the
 * adapters must set that tag. A completed passage is opened by storing a new ExamManager in
 * CurrentExamManagerHolder before the review screen starts.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.CompletedPassagesAdapter;
import com.bradebex.vcemobileandroid.adapter.ExamModesAdapter;
import com.bradebex.vcemobileandroid.adapter.UncompletedPassagesAdapter;
import com.bradebex.vcemobileandroid.database.ExamPassage;
import com.bradebex.vcemobileandroid.dialog.ContinueUncompletedPassageConfirmationDialog;
import com.bradebex.vcemobileandroid.exam.ExamManager;
import com.bradebex.vcemobileandroid.singletone.ActivitiesHolder;
import com.bradebex.vcemobileandroid.singletone.ActivityType;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

/**
 * Shows the modes of the opened exam with previews of its uncompleted and completed passages.
 */
public class ExamModesActivity extends VceMobileActivity implements AdapterView.OnItemClickListener {
    @InjectView(R.id.examModes)
    private ListView mExamModesListView;
    @InjectView(R.id.uncompletedPassages)
    private ListView mUncompletedPassagesListView;
    @InjectView(R.id.completedPassages)
    private ListView mCompletedPassagesListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in the shared ActivitiesHolder before the storage check, so the registration
        // happens even when no views are set up.
        ActivitiesHolder.getInstance().set(this, ActivityType.ExamModes);

        // When storage was unmounted the layout is never inflated and the injected list fields
        // stay unset; onResume makes the same check, so setAdapters never touches them in that
        // case.
        if (!getVceMobileApplication().wasStorageUnmounted()) {
            setupViews();
            setupListeners();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Passages and the incorrectly answered mode change after an exam, so the lists are rebuilt
        // every time the screen comes back.
        if (!getVceMobileApplication().wasStorageUnmounted()) {
            setAdapters();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The subtitle comes from the reader in CurrentExamFileReaderHolder, which must already
        // hold the opened exam when this menu is built.
        getSupportActionBar().setSubtitle(CurrentExamFileReaderHolder.getInstance().get().getExamDisplayName());

        getSupportMenuInflater().inflate(R.menu.exam_modes, menu);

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
            case R.id.examInfo:
                ActivityMediator.getInstance(this).startExamInfoActivity();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // One listener serves all three lists, so the parent decides which DataWrapper type the
        // tag is cast to; a mode row's wrapper carries its own action to run.
        if (parent.equals(mExamModesListView)) {
            ((ExamModesAdapter.DataWrapper) view.getTag()).getRunnable().run();
        } else if (parent.equals(mUncompletedPassagesListView)) {
            // A null passage marks the "show more" row.
            ExamPassage examPassage = ((UncompletedPassagesAdapter.DataWrapper) view.getTag()).getExamPassage();
            if (examPassage == null) {
                ActivityMediator.getInstance(this).startUncompletedPassagesActivity();
            } else {
                ContinueUncompletedPassageConfirmationDialog
                        .newInstance(examPassage)
                        .show(getSupportFragmentManager(), null);
            }
        } else if (parent.equals(mCompletedPassagesListView)) {
            ExamPassage examPassage = ((CompletedPassagesAdapter.DataWrapper) view.getTag()).getExamPassage();
            if (examPassage == null) {
                ActivityMediator.getInstance(this).startCompletedPassagesActivity();
            } else {
                // The manager is stored in the holder before the review starts, because the
                // screens in this document that show an exam read their manager from there.
                ExamManager examManager = new ExamManager(this, examPassage);
                CurrentExamManagerHolder.getInstance().set(examManager);
                // Passes true, so the review keeps the score report item that ExamResultsActivity
                // turns off.
                ActivityMediator.getInstance(this).startInResultsModeReviewActivity(true);
            }
        }
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.exam_modes);
    }

    private void setupListeners() {
        mExamModesListView.setOnItemClickListener(this);
        mUncompletedPassagesListView.setOnItemClickListener(this);
        mCompletedPassagesListView.setOnItemClickListener(this);
    }

    /**
     * Each call replaces all three adapters rather than refreshing them, so nothing from a
     * previous visit is kept.
     */
    private void setAdapters() {
        mExamModesListView.setAdapter(new ExamModesAdapter(this));
        mUncompletedPassagesListView.setAdapter(new UncompletedPassagesAdapter(this, true));
        mCompletedPassagesListView.setAdapter(new CompletedPassagesAdapter(this, true));
    }
}
