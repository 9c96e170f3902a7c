/*
 * Starts an exam passage made of a random subset of the current exam's questions. It registers
 * itself as the ConcreteExamMode activity and builds its views only when storage was not
 * unmounted. The number picker is bounded by the exam's question count. Pressing start shuffles a
 * copy of all question offsets and passes the first N of them, N being the picker's value, to
 * ActivityMediator.startExamPassage.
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
import java.util.Collections;
import java.util.List;

public class RandomQuestionsExamModeActivity extends VceMobileActivity implements View.OnClickListener {
    @InjectView(R.id.startExam)
    private Button mStartExamBtn;
    @InjectView(R.id.questionCount)
    private TextView mQuestionCountTextView;
    @InjectView(R.id.randomQuestionCount)
    private NumberPicker mRandomQuestionCountNumberPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Takes the same ConcreteExamMode slot that the uncompleted passages screen also uses.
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
            //Shuffle questions on exam offsets
            List<Integer> questionsOffsets = new ArrayList<Integer>(CurrentExamFileReaderHolder.getInstance().get().getExamStructure().getQuestionsOffsets());
            // The shuffle works on the new ArrayList copy, so the exam structure's own offset list
            // keeps its order.
            Collections.shuffle(questionsOffsets);

            // After the shuffle, the first N entries are N distinct random offsets, for example 5
            // of 60. The picker's range of 1 to the question count keeps N within the list.
            ActivityMediator.getInstance(this).startExamPassage(questionsOffsets.subList(0, mRandomQuestionCountNumberPicker.getCurrent()));
        }
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.random_questions_exam_mode);

        final int questionCount = CurrentExamFileReaderHolder.getInstance().get().getExamStructure().getQuestionsOffsets().size();

        // This range is what keeps the subList bound in onClick valid.
        mRandomQuestionCountNumberPicker.setRange(1, questionCount);
        // The default is capped at the exam size: with a default of 20 and an exam of 12
        // questions, the picker starts at 12.
        mRandomQuestionCountNumberPicker.setCurrent(Math.min(questionCount, getResources().getInteger(R.integer.defaultRandomQuestionCount)));

        mQuestionCountTextView.setText(getString(R.string.randomQuestionsExamMode_questionCount, questionCount));
    }

    private void setupListeners() {
        mStartExamBtn.setOnClickListener(this);
    }
}
