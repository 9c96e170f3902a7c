/*
 * The factory puts the index into the arguments bundle. Once the activity exists, the views are
 * injected, the index is read back, and a loader thread is handed to LoadQuestionThreadsHolder
 * under that index; the thread is not started here. That thread fetches the question from the
 * current exam manager and posts back to the UI thread. The UI thread hides the loading views,
 * inflates the stub into the HtmlView and sets this fragment as its listener. Load completion is
 * reported to the hosting QuestionActivity. Clicks on images, exhibits or case studies open their
 * screens using the question's offset.
 */
package com.bradebex.vcemobileandroid.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ProgressBar;

import butterknife.InjectView;
import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.activity.ActivityMediator;
import com.bradebex.vcemobileandroid.activity.QuestionActivity;
import com.bradebex.vcemobileandroid.examparser.Question;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.bradebex.vcemobileandroid.singletone.LoadQuestionThreadsHolder;
import com.bradebex.vcemobileandroid.widget.HtmlView;

/**
 * One page of the question screen: the question at "question_index" of the current exam manager,
 * read on a loader thread and shown in an HtmlView once read.
 */
public class QuestionFragment extends Fragment implements HtmlView.OnContentLoadedListener, HtmlView.OnImageClickedListener,
        HtmlView.OnExhibitsButtonClickedListener, HtmlView.OnCaseStudyButtonClickedListener {

    private int questionIndex;
    private Question question;
    /**
     * Records only the last value passed to setCorrectAnswerVisibility.
     */
    private boolean correctAnswerVisible = false;

    /**
     * Final and reused for the fragment's life; its question field stays null until showQuestion
     * runs.
     */
    private final ViewHolder viewHolder = new ViewHolder();

    public static QuestionFragment createInstance(int questionIndex) {
        QuestionFragment instance = new QuestionFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("question_index", questionIndex);
        instance.setArguments(arguments);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_question, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before loadQuestion, because the loader thread posts through the injected
        // loadingMask.
        Views.inject(viewHolder, getView());
        questionIndex = getArguments().getInt("question_index");
        loadQuestion();
    }

    /**
     * Called once the page is shown (and its answers shuffled, when they are).
     */
    @Override
    public void onContentLoaded() {
        QuestionActivity activity = (QuestionActivity) getActivity();
        if (activity != null) {
            activity.questionLoaded(this);
        }
    }

    @Override
    public void onImageClicked(final String imageSrc) {
        // Images sit in the question's folder under the cache dir.
        ActivityMediator.getInstance(getActivity()).startImageViewerActivity(String.format("%s/%s", question.getQuestionOffset(), imageSrc));
    }

    @Override
    public void onExhibitsButtonClicked() {
        ActivityMediator.getInstance(getActivity()).startExhibitsActivity(question.getQuestionOffset());
    }

    @Override
    public void onCaseStudyButtonClicked() {
        ActivityMediator.getInstance(getActivity()).startCaseStudyActivity(question.getQuestionOffset());
    }

    /**
     * Returns null until showQuestion has inflated the stub.
     */
    public HtmlView getQuestionContentHtmlView() {
        return viewHolder.question;
    }

    /**
     * Null until the loader thread has fetched it.
     */
    public Question getQuestion() {
        return question;
    }

    public int getQuestionIndex() {
        return questionIndex;
    }

    public boolean isCorrectAnswerVisible() {
        return correctAnswerVisible;
    }

    /**
     * Call only after the page is shown, since viewHolder.question is null before showQuestion.
     */
    public void setCorrectAnswerVisibility(boolean visibility) {
        correctAnswerVisible = visibility;
        viewHolder.question.setCorrectAnswerVisibility(visibility);
    }

    private void loadQuestion() {
        LoadQuestionThreadsHolder.getInstance().add(questionIndex, new Thread(new Runnable() {
            @Override
            public void run() {
                // The activity may be gone before the thread gets to run.
                if (getActivity() != null) {
                    question = CurrentExamManagerHolder.getInstance().get().getQuestion(getActivity(), questionIndex);
                    // Posting through a view puts showQuestion on the UI thread, where views may
                    // be changed.
                    viewHolder.loadingMask.post(new Runnable() {
                        @Override
                        public void run() {
                            showQuestion();
                        }
                    });
                }
            }
        }));
    }

    /**
     * Runs once per view, because a ViewStub can be inflated only once.
     */
    private void showQuestion() {
        viewHolder.loadingProgressBar.setVisibility(View.GONE);
        viewHolder.loadingMask.setVisibility(View.GONE);

        viewHolder.question = (HtmlView) viewHolder.questionStub.inflate();
        viewHolder.question.setQuestionIndex(questionIndex);
        viewHolder.question.setOnContentLoadedListener(this);
        viewHolder.question.setOnImageClickedListener(this);
        viewHolder.question.setOnExhibitsButtonClickedListener(this);
        viewHolder.question.setOnCaseStudyButtonClickedListener(this);
        viewHolder.question.loadQuestion(question);
    }

    static final class ViewHolder {
        @InjectView(R.id.loadingProgressBar)
        ProgressBar loadingProgressBar;
        @InjectView(R.id.loadingMask)
        View loadingMask;
        HtmlView question;
        @InjectView(R.id.questionStub)
        ViewStub questionStub;
    }
}
