/*
 * Shows the outcome of the exam whose manager sits in CurrentExamManagerHolder: passed or failed,
 * the user's score and the passing score in percent, and a list of per-section results. Everything
 * is filled once in setupViews from that manager. The manager must therefore be finished and
 * stored before this screen starts, which QuestionActivity.completeExam does. The only action
 * opens the questions review in results mode.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.ExamResultsSectionsReviewAdapter;
import com.bradebex.vcemobileandroid.exam.ExamManager;
import com.bradebex.vcemobileandroid.singletone.ActivitiesHolder;
import com.bradebex.vcemobileandroid.singletone.ActivityType;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

/**
 * Score report of the exam in CurrentExamManagerHolder: the score against the passing score, the
 * per-section results and a button that opens the questions review.
 */
public class ExamResultsActivity extends VceMobileActivity implements View.OnClickListener {
    @InjectView(R.id.examResult)
    private TextView mExamResultTextView;
    @InjectView(R.id.userScore)
    private TextView mUserScoreTextView;
    @InjectView(R.id.passingScore)
    private TextView mPassingScoreTextView;
    @InjectView(R.id.sectionsReview)
    private ListView mSectionsReviewListView;
    @InjectView(R.id.showResultsReview)
    private Button mShowResultsReviewBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered under this type so that QuestionReviewActivity's finish-exam action can close
        // it.
        ActivitiesHolder.getInstance().set(this, ActivityType.ExamResults);

        if (!getVceMobileApplication().wasStorageUnmounted()) {
            setupViews();
            setupListeners();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The subtitle is the display name from the reader in CurrentExamFileReaderHolder, so that
        // holder must be set as well.
        getSupportActionBar().setSubtitle(CurrentExamFileReaderHolder.getInstance().get().getExamDisplayName());

        // No menu is inflated, so the action bar offers only the up arrow, which
        // onOptionsItemSelected turns into finish.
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
        }

        return result;
    }

    public void onClick(View v) {
        if (v.equals(mShowResultsReviewBtn)) {
            // False hides the review's score report item, which would open this screen again.
            ActivityMediator.getInstance(this).startInResultsModeReviewActivity(false);
        }
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.exam_results);

        // Read once here; if the holder gets another manager later, this screen keeps showing the
        // old figures.
        ExamManager examManager = CurrentExamManagerHolder.getInstance().get();

        // The passed flag picks one of two string resources, and each percentage fills a format
        // resource; for example, a user score of 80 is passed as the argument to
        // examResults_userScore.
        mExamResultTextView.setText(examManager.isExamPassed() ? R.string.examResults_passed : R.string.examResults_failed);
        mUserScoreTextView.setText(getString(R.string.examResults_userScore, examManager.getUserScorePercents()));
        mPassingScoreTextView.setText(getString(R.string.examResults_passingScore, examManager.getPassingScorePercents()));

        mSectionsReviewListView.setAdapter(new ExamResultsSectionsReviewAdapter(this));
    }

    private void setupListeners() {
        // The button is the only view using this listener, so the equals check in onClick always
        // matches today.
        mShowResultsReviewBtn.setOnClickListener(this);
    }
}
