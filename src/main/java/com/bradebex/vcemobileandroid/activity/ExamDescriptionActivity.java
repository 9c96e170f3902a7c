/*
 * Shows the HTML description of the exam held by CurrentExamFileReaderHolder, with a button that
 * opens the question screen. The text is read on a background thread while a wait dialog shows. It
 * is then passed to the UI thread, stored in the instance-state field and loaded into the view, so
 * a recreated screen shows it again without another read. Image taps inside the description open
 * the image viewer.
 */
package com.bradebex.vcemobileandroid.activity;

import android.view.View;
import android.widget.Button;

import butterknife.InjectView;
import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.dialog.SystemOperationInProgressDialog;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.widget.HtmlView;
import com.bradebex.vcemobileandroid.widget.activity.VceMobileActivity;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.UiThread;

@EActivity(R.layout.activity_exam_description)
public class ExamDescriptionActivity extends VceMobileActivity implements HtmlView.OnImageClickedListener {

    /**
     * Kept across recreation, so a loaded description is shown again without reading it again.
     */
    @InstanceState
    String examDescription;

    /**
     * Filled by Views.inject in afterViews; every later view access depends on that.
     */
    private final ViewHolder viewHolder = new ViewHolder();
    /**
     * Created only when a load starts. examDescriptionContentLoaded dismisses it, so that method
     * is only reached through the load started in afterViews.
     */
    private SystemOperationInProgressDialog waitDialog;

    @Override
    public void onImageClicked(final String imageSource) {
        ActivityMediator.getInstance(this).startImageViewerActivity(imageSource);
    }

    @AfterViews
    void afterViews() {
        Views.inject(viewHolder, this);
        viewHolder.examDescription.setOnImageClickedListener(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The subtitle comes from the current reader, so the holder must already contain one when
        // this screen opens.
        getSupportActionBar().setSubtitle(CurrentExamFileReaderHolder.getInstance().get().getExamDisplayName());

        // Not loaded yet: show the wait dialog and read it in the background.
        // examDescriptionContentLoaded takes the result.
        if (examDescription == null) {
            waitDialog = SystemOperationInProgressDialog.newInstance();
            waitDialog.show(getSupportFragmentManager(), null);
            loadExamDescription();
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
        // The passage was already made by the mode screen that opened this one.
        ActivityMediator.getInstance(this).startQuestionActivity();
        finish();
    }

    @Background
    void loadExamDescription() {
        // Runs on a background thread, then passes the text straight to the UI-thread method,
        // which dismisses the dialog and shows it.
        examDescriptionContentLoaded(CurrentExamFileReaderHolder.getInstance().get().getExamDescription(this));
    }

    @UiThread
    void examDescriptionContentLoaded(String examDescription) {
        // The text is assigned before showExamDescription because that method throws while the
        // field is null. A null text from the reader therefore ends in that exception.
        waitDialog.dismiss();
        this.examDescription = examDescription;
        showExamDescription();
    }

    private void showExamDescription() {
        // Guards both call paths, the restored state and a finished load, against showing content
        // that was never read.
        if (this.examDescription == null) {
            throw new IllegalStateException("Exam description should be loaded before called this method.");
        }

        viewHolder.examDescription.loadData(examDescription);
        viewHolder.examDescription.setVisibility(View.VISIBLE);
    }

    /**
     * Fields are package-visible so the ViewInjector can assign them directly.
     */
    static class ViewHolder {
        @InjectView(R.id.examDescription)
        HtmlView examDescription;

        @InjectView(R.id.startExam)
        Button startExam;
    }
}
