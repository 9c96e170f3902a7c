/*
 * Shows a question in review form: the question view is loaded as in the base fragment, then
 * answering is locked and the correct answer is revealed.
 */
package com.bradebex.vcemobileandroid.fragment;

import android.os.Bundle;

public class QuestionReviewFragment extends QuestionFragment
{
    public static QuestionFragment newInstance(int questionIndex)
    {
        return createInstance(questionIndex);
    }

    /**
     * Runs the base handling first, then changes the loaded view so answers cannot be picked and
     * the correct one shows.
     */
    @Override
    public void onContentLoaded()
    {
        super.onContentLoaded();

        this.getQuestionContentHtmlView().disableAnswers();
        this.getQuestionContentHtmlView().setCorrectAnswerVisibility(true);
    }

    /**
     * Fragment arguments are kept when the system recreates a fragment, so the index survives
     * under "question_index".
     */
    public static QuestionReviewFragment createInstance(int questionIndex)
    {
        QuestionReviewFragment instance = new QuestionReviewFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("question_index", questionIndex);
        instance.setArguments(arguments);

        return instance;
    }
}
