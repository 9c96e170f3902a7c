/*
 * Reuses the question screen to review answered questions: it swaps in a review pager adapter,
 * replaces the menu with review actions and turns off the finish-exam confirmation. Its
 * show-review action simply closes it. Its finish-exam action closes the activities registered in
 * ActivitiesHolder as InResultsModeReview and ExamResults, then itself.
 */
package com.bradebex.vcemobileandroid.activity;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.QuestionsReviewViewPagerAdapter;
import com.bradebex.vcemobileandroid.singletone.ActivitiesHolder;
import com.bradebex.vcemobileandroid.singletone.ActivityType;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;

public class QuestionReviewActivity extends QuestionActivity {
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(CurrentExamFileReaderHolder.getInstance().get().getExamDisplayName());

        getSupportMenuInflater().inflate(R.menu.question_review, menu);

        return true;
    }

    /**
     * Returns true without calling the superclass, so the menu is shown exactly as inflated in
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.showReview:
                finish();
                result = true;
                break;
            case R.id.finishExam:
                // The results review registers itself under InResultsModeReview, so closing it and
                // the results screen here takes the user back past the whole review flow.
                ActivitiesHolder.getInstance().finishActivity(ActivityType.InResultsModeReview);
                ActivitiesHolder.getInstance().finishActivity(ActivityType.ExamResults);
                finish();

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected FragmentStatePagerAdapter getQuestionsViewPagerAdapter(FragmentManager fm, int questionCount) {
        return new QuestionsReviewViewPagerAdapter(fm, questionCount);
    }

    /**
     * Returns false so the inherited finish-exam path skips its confirmation dialog on this
     * screen.
     */
    @Override
    protected boolean showFinishExamConfirmationDialogWhenFinishExam() {
        return false;
    }
}
