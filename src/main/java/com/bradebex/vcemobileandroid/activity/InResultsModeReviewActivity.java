/*
 * Reviews a finished exam passage: lists its questions, opens a question review on tap, and offers
 * to retake only the incorrect ones. It reuses the in-exam review's layout and storage check while
 * replacing the adapter, the row click and the button wiring. It registers itself in
 * ActivitiesHolder under InResultsModeReview so a question review can finish it later, and an
 * intent flag decides whether a score report menu item appears.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.InResultsModeReviewAdapter;
import com.bradebex.vcemobileandroid.database.ExamPassage;
import com.bradebex.vcemobileandroid.exam.ExamManager;
import com.bradebex.vcemobileandroid.singletone.ActivitiesHolder;
import com.bradebex.vcemobileandroid.singletone.ActivityType;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamPassageHolder;

import java.util.List;

public class InResultsModeReviewActivity extends InExamModeReviewActivity implements View.OnClickListener {
    protected static final String EXTRA_SHOW_SCORE_REPORT_MENU_ITEM = "show_score_report_menu_item";

    private boolean mShowScoreReportMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration runs after super.onCreate, so when storage is mounted the views already
        // exist at this point.
        ActivitiesHolder.getInstance().set(this, ActivityType.InResultsModeReview);

        // The extras bundle must exist; a missing key reads as false and hides the score report
        // item.
        mShowScoreReportMenuItem = getIntent().getExtras().getBoolean(EXTRA_SHOW_SCORE_REPORT_MENU_ITEM);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(CurrentExamFileReaderHolder.getInstance().get().getExamDisplayName());

        if (mShowScoreReportMenuItem) {
            getSupportMenuInflater().inflate(R.menu.in_results_mode_review, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.showScoreReport:
                ActivityMediator.getInstance(this).startExamResultsActivity();
                break;
        }

        // Unlike the parent, every item, including home and showScoreReport, also goes to the
        // superclass, and its return value is what this method reports.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(getTakeIncorrectQuestionsButton())) {
            List<Integer> incorrectQuestionsOffsets = CurrentExamPassageHolder.getInstance().get().getIncorrectQuestionsOffsets();
            // The new manager covers only the incorrect offsets and replaces the shared one before
            // the question screen starts, so that screen sees just those questions.
            ExamManager examManager = new ExamManager(this, incorrectQuestionsOffsets);

            CurrentExamManagerHolder.getInstance().set(examManager);

            ActivityMediator.getInstance(this).startQuestionActivity();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Unlike the parent, the index is always set, and the list stays open underneath the
        // question review.
        CurrentExamManagerHolder.getInstance().get().setCurrentQuestionIndex(this, position);

        ActivityMediator.getInstance(this).startQuestionReviewActivity();
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        final ExamPassage currentExamPassage = CurrentExamPassageHolder.getInstance().get();
        // Incorrect count is all offsets minus the correct ones: 40 questions with 31 correct
        // gives 9.
        int incorrectQuestionCount = currentExamPassage.getQuestionsOffsets().size() - currentExamPassage.getCorrectQuestionCount();

        getTakeIncorrectQuestionsButton().setText(getString(R.string.review_takeIncorrectQuestions, incorrectQuestionCount));
        getTakeIncorrectQuestionsButton().setVisibility(View.VISIBLE);
        // With no incorrect questions the button still shows a count of 0 but is disabled.
        getTakeIncorrectQuestionsButton().setEnabled(incorrectQuestionCount > 0);
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();

        getTakeIncorrectQuestionsButton().setOnClickListener(this);
    }

    @Override
    protected ListAdapter getListAdapter() {
        return new InResultsModeReviewAdapter(this);
    }
}
