/*
 * Lets the user check sections of the opened exam and start an exam with their questions. Check
 * states are kept by static methods of ExamSectionsAdapter, indexed by list position. onItemClick
 * writes them, and onClick reads them back. onClick gathers the question offsets of every checked
 * section into a set. It then walks the exam structure's full offset list to keep those offsets
 * once each, in exam order, and hands the result to ActivityMediator.startExamPassage.
 */
package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.adapter.ExamSectionsAdapter;
import com.bradebex.vcemobileandroid.singletone.ActivitiesHolder;
import com.bradebex.vcemobileandroid.singletone.ActivityType;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts an exam with the questions of the checked sections, in the exam's order.
 */
public class ExamSectionsActivity extends VceMobileActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    @InjectView(R.id.examSections)
    private ListView mExamSectionsListView;
    @InjectView(R.id.startExam)
    private Button mStartExamBtn;

    /**
     * Kept so onClick can fetch each section by position; the checked flags themselves live in
     * ExamSectionsAdapter's static state, not in this instance.
     */
    private ExamSectionsAdapter mExamSectionsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered under ConcreteExamMode, the same type the variants and incorrectly answered
        // screens use.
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

    /**
     * A tap on the row, outside the checkbox, toggles the row's checkbox too.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CheckBox sectionCheckBox = (CheckBox) view.findViewById(R.id.sectionChecked);
        sectionCheckBox.toggle();
        // Stores the checkbox's new state under the row position, the same index onClick later
        // passes to ExamSectionsAdapter.isChecked.
        ExamSectionsAdapter.setChecked(position, sectionCheckBox.isChecked());
    }

    public void onClick(View v) {
        if (v.equals(mStartExamBtn)) {
            // A set, so an offset shared by two checked sections is held once and the membership
            // test below does not depend on how many sections were checked.
            Set<Integer> checkedSectionsOffsets = new HashSet<Integer>();
            for (int i = 0; i < mExamSectionsAdapter.getCount(); i++) {
                if (ExamSectionsAdapter.isChecked(i)) {
                    checkedSectionsOffsets.addAll(mExamSectionsAdapter.getItem(i).getQuestionsOffsets());
                }
            }

            // Keeps the exam's order and drops offsets that appear in more than one variant.
            List<Integer> questionsOffsets = new ArrayList<Integer>();
            // For example, with exam order 10, 20, 30 and checked sections holding 30 and 10, the
            // result is 10, 30.
            for (int questionOffset : CurrentExamFileReaderHolder.getInstance().get().getExamStructure().getQuestionsOffsets()) {
                if (checkedSectionsOffsets.contains(questionOffset) && !questionsOffsets.contains(questionOffset)) {
                    questionsOffsets.add(questionOffset);
                }
            }

            // Nothing starts when no section is checked.
            if (questionsOffsets.size() > 0) {
                ActivityMediator.getInstance(this).startExamPassage(questionsOffsets);
            }
        }
    }

    private void setupViews() {
        Aibolit.setInjectedContentView(this, R.layout.exam_sections);

        // Building the adapter clears the check states of the sections.
        mExamSectionsAdapter = new ExamSectionsAdapter(this);
        // The adapter is built before the listeners are attached, so a tap always finds the check
        // states already cleared.
        mExamSectionsListView.setAdapter(mExamSectionsAdapter);
    }

    private void setupListeners() {
        mExamSectionsListView.setOnItemClickListener(this);
        mStartExamBtn.setOnClickListener(this);
    }
}
