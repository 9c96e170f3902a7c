/*
 * Lets the user choose a span of question numbers in the current exam and starts an exam passage
 * over only those questions. onCreate registers the screen with the activities holder, then sets
 * the injected layout and bounds both pickers by the question count from the current exam
 * structure. Pressing start reads both pickers, orders the two numbers and copies that slice of
 * the question offsets. The slice goes to the activity mediator, which starts the passage.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.singletone.ActivitiesHolder;
import com.bradebex.vcemobileandroid.singletone.ActivityType;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;
import com.lightfuldesigns.library.widgets.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts an exam with the questions from one number to another, both included, in the exam's
 * order. A "from" greater than "to" takes the range the other way round.
 */
public class QuestionsRangeActivity extends VceMobileActivity implements View.OnClickListener {
    @InjectView(R.id.startExam)
    private Button mStartExamBtn;
    @InjectView(R.id.questionCount)
    private TextView mQuestionCountTextView;
    @InjectView(R.id.fromQuestionNumber)
    private NumberPicker mFromQuestionNumberPicker;
    @InjectView(R.id.toQuestionNumber)
    private NumberPicker mToQuestionNumberPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the storage check, so the screen is registered even when its views are never
        // built.
        ActivitiesHolder.getInstance().set(this, ActivityType.ConcreteExamMode);

        // With storage unmounted the layout is never set and no click listener is attached, so the
        // start button can't reach onClick.
        if (!getVceMobileApplication().wasStorageUnmounted()) {
            setupViews();
            setupListeners();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The subtitle comes from the current exam reader, so a reader must already be held when
        // the menu is built.
        getSupportActionBar().setSubtitle(CurrentExamFileReaderHolder.getInstance().get().getExamDisplayName());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            // The home arrow is turned on in onCreateOptionsMenu and only closes this screen.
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
            // Either picker may hold the larger number: from 7 and to 3 give from 3 and to 7, the
            // same five questions as picking 3 to 7.
            int from = Math.min(mFromQuestionNumberPicker.getCurrent(), mToQuestionNumberPicker.getCurrent());
            int to = Math.max(mFromQuestionNumberPicker.getCurrent(), mToQuestionNumberPicker.getCurrent());

            // Numbers are 1-based, so from..to is the sub list [from - 1, to). It is copied because
            // ExamManager keeps the list and may shuffle it in place.
            List<Integer> questionsOffsets = new ArrayList<Integer>(CurrentExamFileReaderHolder.getInstance().get()
                    .getExamStructure().getQuestionsOffsets().subList(from - 1, to));

            ActivityMediator.getInstance(this).startExamPassage(questionsOffsets);
        }
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.questions_range);

        // The size of the offsets list is the question count that bounds both pickers, so every
        // picked number maps to an index in it.
        final int questionCount = CurrentExamFileReaderHolder.getInstance().get().getExamStructure().getQuestionsOffsets().size();

        // Both pickers share the range 1..questionCount and start at the full span, so pressing
        // start at once takes every question; with 10 questions the sub list is [0, 10).
        mFromQuestionNumberPicker.setRange(1, questionCount);
        mFromQuestionNumberPicker.setCurrent(1);
        mToQuestionNumberPicker.setRange(1, questionCount);
        mToQuestionNumberPicker.setCurrent(questionCount);

        // Fills the count into the questionsCount format string.
        mQuestionCountTextView.setText(getString(R.string.questionsCount, questionCount));
    }

    private void setupListeners() {
        mStartExamBtn.setOnClickListener(this);
    }
}
