/*
 * Starts an exam with the questions whose incorrect-answer count reaches the minimum chosen in a
 * NumberPicker. The picker's upper bound and the start button's enabled state come from the
 * current exam's maximum count in CurrentExamHolder, read once in setupViews. onClick asks the
 * same exam for the offsets at or above the picked count and starts a passage only when there are
 * any.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.singletone.ActivitiesHolder;
import com.bradebex.vcemobileandroid.singletone.ActivityType;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamHolder;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;
import com.lightfuldesigns.library.widgets.NumberPicker;

import java.util.List;

/**
 * Starts an exam with the questions answered incorrectly at least the chosen number of times in the
 * completed passages. Opened only when the exam has completed passages.
 */
public class IncorrectlyAnsweredModeActivity extends VceMobileActivity implements View.OnClickListener {
    @InjectView(R.id.startExam)
    private Button mStartExamBtn;
    @InjectView(R.id.incorrectRetryingCount)
    private NumberPicker mIncorrectRetryingCountNumberPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered under ConcreteExamMode, like the other screens that start an exam from a
        // mode.
        ActivitiesHolder.getInstance().set(this, ActivityType.ConcreteExamMode);

        if (!getVceMobileApplication().wasStorageUnmounted()) {
            setupViews();
            setupListeners();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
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
        }

        return result;
    }

    public void onClick(View v) {
        if (v.equals(mStartExamBtn)) {
            // A new list on every call, so ExamManager may keep and shuffle it.
            List<Integer> questionsOffsets = CurrentExamHolder.getInstance().get()
                    .getQuestionsOffsetsWithSpecifiedIncorrectRetryingCountOrMore(mIncorrectRetryingCountNumberPicker.getCurrent());

            // An empty list starts nothing and shows no message, so the tap simply has no effect.
            if (questionsOffsets.size() > 0) {
                ActivityMediator.getInstance(this).startExamPassage(questionsOffsets);
            }
        }
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.incorrectly_answered_mode);

        final int maxIncorrectRetryingCount = CurrentExamHolder.getInstance().get().getMaxIncorrectRetryingCount();

        // Limits the choice to 1 through the maximum; with a maximum of 3 the picker offers 1, 2
        // and 3, and it starts at 1, the widest choice.
        mIncorrectRetryingCountNumberPicker.setRange(1, maxIncorrectRetryingCount);
        mIncorrectRetryingCountNumberPicker.setCurrent(1);

        // When every question was always answered correctly the maximum is 0 and there is nothing
        // to retry.
        mStartExamBtn.setEnabled(maxIncorrectRetryingCount > 0);
    }

    private void setupListeners() {
        mStartExamBtn.setOnClickListener(this);
    }
}
