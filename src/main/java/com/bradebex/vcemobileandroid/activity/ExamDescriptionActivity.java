package com.bradebex.vcemobileandroid.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import butterknife.InjectView;
import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.app.BaseActivity;
import com.bradebex.vcemobileandroid.database.dao.SessionDao;
import com.bradebex.vcemobileandroid.database.table.ExamRecord;
import com.bradebex.vcemobileandroid.dialog.WaitWhileLoadingDialog;
import com.bradebex.vcemobileandroid.dialog.WaitWhileLoadingDialog_;
import com.bradebex.vcemobileandroid.loader.callback.LoadExamDescriptionTaskLoaderCallbacks;
import com.bradebex.vcemobileandroid.reader.Content;
import com.bradebex.vcemobileandroid.reader.Exam;
import com.bradebex.vcemobileandroid.reader.QuestionsOffsets;
import com.bradebex.vcemobileandroid.reader.image.Image;
import com.bradebex.vcemobileandroid.util.ContentImagesUtils;
import com.bradebex.vcemobileandroid.view.ContentView;
import com.bradebex.vcemobileandroid.view.htmlview.HtmlView;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.OptionsItem;

/**
 * Loads the exam description in the background and shows it. Start opens the questions and closes
 * this screen.
 */
@EActivity(R.layout.activity_exam_description)
public class ExamDescriptionActivity extends BaseActivity implements HtmlView.ImageClickListener {

    @Extra
    Exam exam;
    @Extra
    boolean learningModeEnabled;
    @Extra
    QuestionsOffsets questionsOffsets;
    @Extra
    ExamRecord examRecord;

    /**
     * Kept across recreation, so a loaded description is shown again without rerunning the loader.
     */
    @InstanceState
    Content examDescription;

    @Bean
    LoadExamDescriptionTaskLoaderCallbacks loadExamDescriptionTaskLoaderCallbacks;

    private final ViewHolder viewHolder = new ViewHolder();

    @Override
    public void imageClicked(final String imageSource) {
        //find image by path
        Image img = ContentImagesUtils.getImages(imageSource, examDescription);
        // A click on an image that can't be found in the description is ignored.
        if (img == null) {
            return;
        }
        ImageActivity_.intent(this)
                .examDisplayName(exam.getDisplayName())
                .image(img)
                .start();
    }

    @AfterViews
    void afterViews() {
        Views.inject(viewHolder, this);
        viewHolder.examDescription.setImageClickListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(exam.getDisplayName());

        // Not loaded yet: show the wait dialog and start loader 0 with the exam under "exam".
        // initLoader reuses a loader that already has that id. examDescriptionContentLoaded takes
        // the result.
        if (examDescription == null) {
            WaitWhileLoadingDialog_.builder()
                    .build()
                    .show(getSupportFragmentManager(), WaitWhileLoadingDialog.TAG);

            Bundle loaderArgs = new Bundle();
            loaderArgs.putParcelable("exam", exam);
            getSupportLoaderManager().initLoader(0, loaderArgs, loadExamDescriptionTaskLoaderCallbacks);
        } else {
            showExamDescription();
        }
    }

    @OptionsItem(android.R.id.home)
    void homeItemClicked() {
        finish();
    }

    @Click(R.id.startExam)
    void startExamButtonClicked() {
        // A new session record is written to the database on each click, before the question
        // screen starts.
        QuestionActivity_.intent(this)
                .exam(exam)
                .questionsOffsets(questionsOffsets)
                .learningModeEnabled(learningModeEnabled)
                .examRecord(examRecord)
                .sessionRecord(SessionDao.createSessionRecord(getDatabaseHelper(), examRecord, questionsOffsets,
                        learningModeEnabled))
                .start();
        // Closing here means Back from the questions won't return to the description.
        finish();
    }

    public void examDescriptionContentLoaded(Content examDescription) {
        // Stored first so showExamDescription's null check passes and the content survives
        // recreation.
        this.examDescription = examDescription;
        showExamDescription();
    }

    private void showExamDescription() {
        if (this.examDescription == null) {
            throw new IllegalStateException("Exam description should be loaded before called this method.");
        }

        viewHolder.examDescription.setContent(examDescription);
        // The description view is made visible only once it has content.
        viewHolder.examDescription.setVisibility(View.VISIBLE);
    }

    /**
     * Filled by Views.inject in afterViews; the fields are null before that.
     */
    static class ViewHolder {
        @InjectView(R.id.examDescription)
        ContentView examDescription;

        @InjectView(R.id.startExam)
        Button startExam;
    }
}
