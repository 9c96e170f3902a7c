/*
 * Shows the questions of the ExamManager in CurrentExamManagerHolder in a ViewPager and keeps the
 * manager's current index in step with the shown page. The swipe, the previous and next buttons,
 * the volume keys and the review screen's result all move pages through the pager. onPageSelected
 * then writes the new index to the manager, updates the subtitle and rebuilds the menu. The menu
 * reads the current question from the manager's cache, so while a page is still loading the mark
 * item shows unchecked until questionLoaded refreshes it. Save, cancel and finish each hand over
 * to the manager and close this screen; finish also opens the results screen.
 */
package com.bradebex.vcemobileandroid.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.QuestionsViewPagerAdapter;
import com.bradebex.vcemobileandroid.exam.ExamManager;
import com.bradebex.vcemobileandroid.examparser.Question;
import com.bradebex.vcemobileandroid.fragment.QuestionFragment;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.bradebex.vcemobileandroid.util.CustomPreferencesAccessor;
import com.bradebex.vcemobileandroid.util.PreferencesAccessor;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

/**
 * Pages through the questions of the current exam manager. The menu marks the question, shows its
 * answer, opens the review list, and saves, cancels or finishes the passage.
 */
public class QuestionActivity extends VceMobileActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Request code of the review screen; onActivityResult acts only when this code comes back with
     * RESULT_OK.
     */
    private static final int REQUEST_CODE_REVIEW = 1;

    @InjectView(R.id.questionsPager)
    private ViewPager mQuestionsViewPager;
    @InjectView(R.id.navigationButtons)
    private LinearLayout mNavigationButtons;
    @InjectView(R.id.previousQuestion)
    private Button mPreviousQuestionBtn;
    @InjectView(R.id.nextQuestion)
    private Button mNextQuestionBtn;

    /**
     * Set once in setupViews from CurrentExamManagerHolder and used by every handler; a later
     * change in the holder does not reach this screen.
     */
    private ExamManager mExamManager;
    /**
     * Kept so getCurrentQuestionFragment can fetch the fragment at the current position.
     */
    private FragmentStatePagerAdapter mQuestionsViewPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!getVceMobileApplication().wasStorageUnmounted()) {
            setupViews();
            setupListeners();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(CurrentExamFileReaderHolder.getInstance().get().getExamDisplayName());
        getSupportMenuInflater().inflate(R.menu.question, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Question question = mExamManager.getCurrentQuestionFromCache();
        // A question not yet in the cache gives null, which shows the item unchecked.
        menu.findItem(R.id.markQuestion).setChecked(question != null && question.isMarked());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.markQuestion:
                Question question = mExamManager.getCurrentQuestionFromCache();
                // A question still loading can't be marked yet.
                if (question != null) {
                    question.setMarked(!question.isMarked());
                    supportInvalidateOptionsMenu();
                }
                break;
            case R.id.showAnswer:
                QuestionFragment fragment = getCurrentQuestionFragment();
                // Toggled only once the fragment has its content view; before that the item does
                // nothing.
                if (fragment.getQuestionContentHtmlView() != null) {
                    fragment.setCorrectAnswerVisibility(!fragment.isCorrectAnswerVisible());
                }
                break;
            case R.id.showReview:
                // Started for a result so onActivityResult can move to the question picked in the
                // review.
                ActivityMediator.getInstance(this, REQUEST_CODE_REVIEW).startInExamModeReviewActivity();
                break;
            case R.id.saveExam:
                // The manager saves before the screen closes; cancel below keeps the same order.
                mExamManager.onSaveExam(this);
                finish();
                break;
            case R.id.cancelExam:
                mExamManager.onCancelExam(this);
                finish();
                break;
            case R.id.finishExam:
                finishExam();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Back keeps the answers of the question shown, as "Save and exit" does.
        mExamManager.onSaveExam(this);
        // super.onBackPressed finishes the screen, and it runs only after the save.
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The review list moved the current question: show it.
        if (requestCode == REQUEST_CODE_REVIEW && resultCode == RESULT_OK) {
            // The review moved the manager's index, and the pager follows it; when the page
            // differs, onPageSelected writes the same index back.
            mQuestionsViewPager.setCurrentItem(mExamManager.getCurrentQuestionIndex());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (PreferencesAccessor.isNavigationBetweenQuestionsViaVolumeButtonsEnabled(this)) {
                // Volume up goes back one question and volume down forward one; for example, on
                // index 4 volume up asks for 3, and moveToQuestion drops a move past either end.
                moveToQuestion(mQuestionsViewPager.getCurrentItem() + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? -1 : 1));
                return true;
            }
            // The first press while that setting is off offers to switch it on.
            if (CustomPreferencesAccessor.getInstance(this).isVolumeButtonsFirstTimePressed()) {
                // The flag is cleared before the dialog shows, so the offer appears once whatever
                // the answer.
                CustomPreferencesAccessor.getInstance(this).setIsVolumeButtonsFirstTimePressed(false);
                new AlertDialog.Builder(this)
                        .setMessage(R.string.confirmationText_navigateViaVolumeButtons)
                        .setPositiveButton(R.string.msgBoxButton_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PreferencesAccessor.setIsNavigationBetweenQuestionsViaVolumeButtonsEnabled(QuestionActivity.this, true);
                            }
                        })
                        .setNegativeButton(R.string.msgBoxButton_no, null)
                        .show();
                // Returning true consumes the key, so this press does not change the volume.
                return true;
            }
        }
        // Other keys, and volume keys pressed after the offer while the setting is off, get the
        // default handling, which changes the volume.
        return super.onKeyDown(keyCode, event);
    }

    public void onClick(View v) {
        // Only the two navigation buttons use this listener, so any click that is not the previous
        // button counts as next.
        moveToQuestion(mQuestionsViewPager.getCurrentItem() + (v.equals(mPreviousQuestionBtn) ? -1 : 1));
    }

    public void onPageSelected(int position) {
        // Every page change, by swipe or by code, is written to the manager here, so the pager is
        // the source of the current index.
        mExamManager.setCurrentQuestionIndex(this, position);
        updateSubtitle();
        supportInvalidateOptionsMenu();
        if (PreferencesAccessor.isDisplayPopupNotificationsDuringExamEnabled(this)) {
            Toast.makeText(this, getSupportActionBar().getSubtitle(), Toast.LENGTH_SHORT).show();
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Called by a question fragment once its page is shown.
     */
    public void questionLoaded(QuestionFragment fragment) {
        // Only the fragment of the current page refreshes the menu; pages that the pager loads
        // ahead of time are ignored.
        if (fragment.getQuestionIndex() == mExamManager.getCurrentQuestionIndex()) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Subclasses may supply another adapter; the default gets the question count to size the
     * pager.
     */
    protected FragmentStatePagerAdapter getQuestionsViewPagerAdapter(FragmentManager fm, int questionCount) {
        return new QuestionsViewPagerAdapter(fm, questionCount);
    }

    /**
     * A subclass that returns false finishes at once without asking.
     */
    protected boolean showFinishExamConfirmationDialogWhenFinishExam() {
        return true;
    }

    private void finishExam() {
        if (showFinishExamConfirmationDialogWhenFinishExam()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.confirmationText_finishExam)
                    .setPositiveButton(R.string.msgBoxButton_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            completeExam();
                        }
                    })
                    .setNegativeButton(R.string.msgBoxButton_no, null)
                    .show();
        } else {
            completeExam();
        }
    }

    private void completeExam() {
        // The manager is finished before the results screen starts, because that screen reads the
        // verdict and scores from the same holder during its onCreate.
        mExamManager.onFinishExam(this);
        ActivityMediator.getInstance(this).startExamResultsActivity();
        finish();
    }

    private void moveToQuestion(int questionIndex) {
        // Indexes outside 0 to count minus 1 are dropped; for example, next on the last of 10
        // questions asks for index 10, and nothing happens.
        if (questionIndex >= 0 && questionIndex < mExamManager.getQuestionCount()) {
            mQuestionsViewPager.setCurrentItem(questionIndex);
        }
    }

    private QuestionFragment getCurrentQuestionFragment() {
        // The pager adapter hands back the page it already holds for this position.
        return (QuestionFragment) mQuestionsViewPagerAdapter.instantiateItem(mQuestionsViewPager, mQuestionsViewPager.getCurrentItem());
    }

    private void updateSubtitle() {
        // The index is zero-based, so index 0 of 10 questions shows as question 1 of 10.
        getSupportActionBar().setSubtitle(getString(R.string.question_subtitle, mExamManager.getCurrentQuestionIndex() + 1,
                mExamManager.getQuestionCount()));
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.question);
        mExamManager = CurrentExamManagerHolder.getInstance().get();

        mQuestionsViewPagerAdapter = getQuestionsViewPagerAdapter(getSupportFragmentManager(), mExamManager.getQuestionCount());
        mQuestionsViewPager.setAdapter(mQuestionsViewPagerAdapter);
        // The adapter must be attached first, so the pager can open on the manager's current index
        // rather than on the first page.
        mQuestionsViewPager.setCurrentItem(mExamManager.getCurrentQuestionIndex());
        mNavigationButtons.setVisibility(PreferencesAccessor.isNavigationButtonsVisible(this) ? View.VISIBLE : View.GONE);
        // The page listener is attached only later, in setupListeners, so the opening
        // setCurrentItem does not reach onPageSelected, and the subtitle is set here instead.
        updateSubtitle();
    }

    private void setupListeners() {
        mQuestionsViewPager.setOnPageChangeListener(this);
        mPreviousQuestionBtn.setOnClickListener(this);
        mNextQuestionBtn.setOnClickListener(this);
    }
}
