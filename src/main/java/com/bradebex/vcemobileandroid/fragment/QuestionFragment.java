package com.bradebex.vcemobileandroid.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewStub;
import android.widget.ProgressBar;

import butterknife.InjectView;
import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.activity.CaseStudyActivity_;
import com.bradebex.vcemobileandroid.activity.DragAndDropQuestionActivity;
import com.bradebex.vcemobileandroid.activity.DragAndDropQuestionActivity_;
import com.bradebex.vcemobileandroid.activity.ExhibitsActivity_;
import com.bradebex.vcemobileandroid.activity.ImageActivity_;
import com.bradebex.vcemobileandroid.activity.QuestionActivity;
import com.bradebex.vcemobileandroid.app.BaseFragment;
import com.bradebex.vcemobileandroid.database.table.SessionQuestionRecord;
import com.bradebex.vcemobileandroid.database.table.SessionRecord;
import com.bradebex.vcemobileandroid.reader.Exam;
import com.bradebex.vcemobileandroid.reader.QuestionType;
import com.bradebex.vcemobileandroid.reader.Reader;
import com.bradebex.vcemobileandroid.reader.ReadingCancelledException;
import com.bradebex.vcemobileandroid.reader.image.Image;
import com.bradebex.vcemobileandroid.reader.question.ChoiceQuestion;
import com.bradebex.vcemobileandroid.reader.question.Question;
import com.bradebex.vcemobileandroid.util.ContentImagesUtils;
import com.bradebex.vcemobileandroid.view.question.QuestionView;
import com.bradebex.vcemobileandroid.view.question.listener.CaseStudyButtonClickListener;
import com.bradebex.vcemobileandroid.view.question.listener.ContentImageClickListener;
import com.bradebex.vcemobileandroid.view.question.listener.ExhibitsButtonClickListener;
import com.bradebex.vcemobileandroid.view.question.listener.HotAreaButtonClickListener;
import com.bradebex.vcemobileandroid.view.question.listener.PointAndShootButtonClickListener;
import com.bradebex.vcemobileandroid.view.question.listener.SelectAndPlaceButtonClickListener;
import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.OnActivityResult;
import com.googlecode.androidannotations.annotations.UiThread;

@EFragment(R.layout.fragment_question)
public class QuestionFragment extends BaseFragment implements QuestionView.QuestionStateChangeObserver, ContentImageClickListener,
        ExhibitsButtonClickListener, CaseStudyButtonClickListener, SelectAndPlaceButtonClickListener, PointAndShootButtonClickListener,
        HotAreaButtonClickListener {
    private static final int DRAG_AND_DROP_QUESTION_REQUEST_ID = 1;

    @FragmentArg
    Exam exam;
    @FragmentArg
    int questionOffset;
    @FragmentArg
    int currentQuestionIndex;
    @FragmentArg
    int questionCount;
    /**
     * Kept across recreation, so afterViews can show the saved question instead of reading it
     * again.
     */
    @InstanceState
    Question question;

    @FragmentArg
    SessionRecord sessionRecord;


    private boolean readOnlyMode;

    private final ViewHolder viewHolder = new ViewHolder();
    private Reader reader;


    @Override
    public void onDestroy() {
        // Stops a read that loadQuestion may still be running. That read then ends with
        // ReadingCancelledException and never touches the views. The reader is set in afterInject,
        // so it is not null here.
        reader.cancel();
        super.onDestroy();
    }

    @Override
    public void questionStateChanged(Question question) {
        // Stores the latest state so it survives recreation and is what saveSessionQuestion
        // writes, then rebuilds the options menu.
        this.question = question;
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void contentImageClicked(final String imageSrc) {
        Image image = ContentImagesUtils.getImages(imageSrc, question.getContent(), question.getExplanationContent());
        // If no image is returned for imageSrc, the click is ignored.
        if (image != null) {
            ImageActivity_.intent(getActivity()).examDisplayName(exam.getDisplayName()).currentQuestionIndex(currentQuestionIndex)
                    .questionCount(questionCount).image(image).start();
        }
    }

    @Override
    public void exhibitsButtonClicked() {
        ExhibitsActivity_.intent(getActivity()).examDisplayName(exam.getDisplayName()).currentQuestionIndex(currentQuestionIndex)
                .questionCount(questionCount)
                .exhibits(question.getExhibits()).start();
    }

    @Override
    public void caseStudyButtonClicked() {
        // Only choice questions are cast to ChoiceQuestion for a case study. Any other type throws
        // instead.
        if (question.getType() == QuestionType.SingleChoice || question.getType() == QuestionType.MultipleChoice) {
            CaseStudyActivity_.intent(getActivity()).examDisplayName(exam.getDisplayName()).currentQuestionIndex(currentQuestionIndex)
                    .questionCount(questionCount).caseStudy(((ChoiceQuestion) question).getCaseStudy()).start();
        } else {
            throw new IllegalStateException("Case study listener cannot be executed for this question type.");
        }
    }

    @Override
    public void selectAndPlaceButtonClicked() {
        Intent intent = DragAndDropQuestionActivity_.intent(getActivity()).mode(DragAndDropQuestionActivity.Mode.SelectAndPlace)
                .question(question).readOnlyMode(readOnlyMode).get();
        // All three drag-and-drop modes share this request code, and their result comes back in
        // dragAndDropActivityResult.
        startActivityForResult(intent, DRAG_AND_DROP_QUESTION_REQUEST_ID);
    }

    @Override
    public void pointAndShootButtonClicked() {
        Intent intent = DragAndDropQuestionActivity_.intent(getActivity()).mode(DragAndDropQuestionActivity.Mode.PointAndShoot)
                .question(question).readOnlyMode(readOnlyMode).get();
        startActivityForResult(intent, DRAG_AND_DROP_QUESTION_REQUEST_ID);
    }

    @Override
    public void hotAreaButtonClicked() {
        Intent intent = DragAndDropQuestionActivity_.intent(getActivity()).mode(DragAndDropQuestionActivity.Mode.HotArea)
                .question(question).readOnlyMode(readOnlyMode).get();
        startActivityForResult(intent, DRAG_AND_DROP_QUESTION_REQUEST_ID);
    }

    /**
     * One-way: nothing shown here sets readOnlyMode back to false. It only affects drag-and-drop
     * screens opened afterwards.
     */
    public void setReadOnlyMode() {
        readOnlyMode = true;
    }

    public QuestionView getQuestionView() {
        return viewHolder.question;
    }

    public Question getQuestion() {
        return question;
    }

    public void saveSessionQuestion(SessionRecord sessionRecord, boolean marked) {
        // Does nothing before the question has loaded, or when the fragment is no longer attached
        // to an activity.
        if (question != null) {
            Activity activity = getActivity();
            if (activity != null) {

                sessionRecord.setQuestionsCorrectnessFlag(question);

                // The existing row for this session and question offset is reused, so repeated
                // saves update one row. Identity fields are set only when the row is new.
                SessionQuestionRecord record = getDatabaseHelper().getSessionQuestionDao().find(sessionRecord, question.getOffset());
                if (record == null) {
                    record = new SessionQuestionRecord();
                    record.setSessionId(sessionRecord.getId());
                    record.setQuestionOffset(question.getOffset());
                    record.setSectionId(question.getSectionID());
                    record.setType(question.getType());
                }
                record.setCompleted(question.isCompleted());
                record.setCorrected(question.isCorrect());
                record.setMarked(marked);
                // The question writes its own answer data into the record first, so that data goes
                // out in the same createOrUpdate call.
                question.saveToDatabase(activity, record);
                getDatabaseHelper().getSessionQuestionDao().createOrUpdate(record);
            }
        }
    }

    @AfterInject
    void afterInject() {
        reader = exam.createReader();
    }

    @AfterViews
    void afterViews() {
        Views.inject(viewHolder, getView());
        if (question != null) {
            showQuestion();
            setupListeners();
        } else {
            loadQuestion();
        }
    }

    @OnActivityResult(DRAG_AND_DROP_QUESTION_REQUEST_ID)
    void dragAndDropActivityResult(int resultCode, Intent data) {
        // A cancelled screen, or a result without a "question" extra, leaves the current state
        // unchanged.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("question")) {
            Question question = data.getParcelableExtra("question");
            // The returned copy replaces the bound question, and questionStateChanged stores it
            // for saving.
            viewHolder.question.bind(question);
            questionStateChanged(question);
        }
    }

    @Background
    void loadQuestion() {
        try {
            question = reader.readQuestion(getActivity(), exam, questionOffset);
            SessionQuestionRecord record = getDatabaseHelper().getSessionQuestionDao().find(sessionRecord, questionOffset);
            if (record != null) {
                // Restores answers saved earlier in this session, so revisiting a question shows
                // its previous state.
                question.restoreFromDatabase(record);
            }

            if (question == null) {
                throw new RuntimeException("Loaded question cannot be null.");
            }
            questionLoaded();
        } catch (ReadingCancelledException e) {
            return;
        }
    }

    @UiThread
    void questionLoaded() {
        showQuestion();
    }

    private void setupListeners() {
        viewHolder.question.getListenersHolder().setContentImageClickListener(this);
        viewHolder.question.getListenersHolder().setExhibitsButtonClickListener(this);
        viewHolder.question.getListenersHolder().setCaseStudyButtonClickListener(this);
        viewHolder.question.getListenersHolder().setSelectAndPlaceButtonClickListener(this);
        viewHolder.question.getListenersHolder().setPointAndShootButtonClickListener(this);
        viewHolder.question.getListenersHolder().setHotAreaButtonClickListener(this);
    }

    private void showQuestion() {
        viewHolder.loadingProgressBar.setVisibility(View.GONE);
        viewHolder.loadingMask.setVisibility(View.GONE);

        // A ViewStub inflates only once. Calling this a second time on the same fragment view
        // would fail because the stub has been replaced.
        viewHolder.questionStub.setInflatedId(R.id.questionContainer);
        viewHolder.questionStub.setLayoutResource(QuestionTypeToLayoutMapping.find(question.getType()));
        viewHolder.question = (QuestionView) viewHolder.questionStub.inflate();
        viewHolder.question.bind(question);
        viewHolder.question.setQuestionStateChangeObserver(this);
        setupListeners();

        QuestionActivity activity = (QuestionActivity) getActivity();
        // The fragment may have been detached while the question was loading.
        if (activity != null) {
            activity.questionLoaded(this);
        }
    }

    /**
     * loadingProgressBar, loadingMask and questionStub are injected from the layout. question is
     * filled in only after the stub is inflated.
     */
    static final class ViewHolder {
        @InjectView(R.id.loadingProgressBar)
        ProgressBar loadingProgressBar;
        @InjectView(R.id.loadingMask)
        View loadingMask;
        QuestionView question;
        @InjectView(R.id.questionStub)
        ViewStub questionStub;
    }
}
