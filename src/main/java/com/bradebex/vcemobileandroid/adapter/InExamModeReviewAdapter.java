/*
 * Builds the question review list for the exam held by CurrentExamManagerHolder: one row per
 * question with its number, a marked flag, the letters the user chose, and a correct or incorrect
 * badge. Questions come from the manager's cache by index, and a null question is shown as
 * incomplete. Whether the badge appears is decided by isCorrectIndicatorVisible, which subclasses
 * override, so the same binding serves both the in-exam review and the results review.
 */
package com.bradebex.vcemobileandroid.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.exam.ExamManager;
import com.bradebex.vcemobileandroid.examparser.Answer;
import com.bradebex.vcemobileandroid.examparser.Question;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.bradebex.vcemobileandroid.util.StringsSeparator;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InExamModeReviewAdapter extends BaseAdapter {

    private final Context mContext;
    private final ExamManager mExamManager;

    public InExamModeReviewAdapter(Context context) {
        mContext = context;
        // The manager is captured once, so the holder must be set before the adapter is created.
        mExamManager = CurrentExamManagerHolder.getInstance().get();
    }

    @Override
    public int getCount() {
        return mExamManager.getQuestionCount();
    }

    @Override
    public Question getItem(int position) {
        return mExamManager.getQuestionFromCacheByIndex(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.exam_review_list_item, parent, false);
            viewHolder = new ViewHolder();
            DataWrapper dataWrapper = new DataWrapper(viewHolder);
            convertView.setTag(dataWrapper);
            Aibolit.doInjections(viewHolder, convertView);
        } else {
            DataWrapper dataWrapper = (DataWrapper) convertView.getTag();
            viewHolder = dataWrapper.getViewHolder();
        }

        Question question = getItem(position);
        // Row numbers are one-based for display.
        viewHolder.questionNumber.setText(Integer.toString(position + 1));

        viewHolder.correctIndicator.setVisibility(isCorrectIndicatorVisible() ? View.VISIBLE : View.GONE);
        // The badge is first reset to incorrect because a recycled view may still show the correct
        // state from another question; it is switched to correct further down only when the
        // question reports itself as corrected.
        viewHolder.correctIndicator.setText(mContext.getString(R.string.review_incorrect));
        viewHolder.correctIndicator.setBackgroundDrawable(mContext.getResources().getDrawable(R
            .drawable.review_question_incorrect));

        viewHolder.questionMarked.setVisibility(question != null && question.isMarked() ? View.VISIBLE : View.GONE);

        if (question == null) {
            viewHolder.answersLetters.setText(Html.fromHtml(mContext.getString(R.string.review_incompleted)));
        } else {
            StringBuilder userAnswer = new StringBuilder();
            List<Answer> answers = question.getAnswers();
            StringsSeparator separator = new StringsSeparator(", ");
            // The chosen letters come from one of two sources: the answer objects when the
            // question has them, or else a string of checked letters that must be mapped through
            // the shuffled order.
            if (answers != null) {
                // Sorting by position letter makes the joined letters come out in alphabetical
                // order, for example "A, C" rather than "C, A".
                Collections.sort(answers, new Comparator<Answer>() {
                    @Override
                    public int compare(Answer lhs, Answer rhs) {
                        return lhs.getPositionLetter().compareTo(rhs.getPositionLetter());
                    }
                });

                for (Answer answer : answers) {
                    if (answer.isChecked()) {
                        userAnswer.append(separator).append(answer.getPositionLetter());
                    }
                }
            } else {
                String checkedAnswersLetters = question.getCheckedAnswersLetters();
                String shuffledAnswersOrder = question.getShuffledAnswersOrder();
                // Each checked letter is looked up in the shuffled order and its index becomes the
                // displayed letter; with shuffled order "CAB" and checked "A", index 1 gives "B".
                for (int i = 0; i < checkedAnswersLetters.length(); i++) {
                    int index = shuffledAnswersOrder.indexOf(checkedAnswersLetters.substring(i, i + 1));
                    userAnswer.append(separator).append(Character.toString((char)(index + 'A')));
                }
            }

            // A question with no checked answers is shown with the same incomplete text as a null
            // question.
            if (userAnswer.length() > 0) {
                viewHolder.answersLetters.setText(userAnswer.toString());
            } else {
                viewHolder.answersLetters.setText(Html.fromHtml(mContext.getString(R.string.review_incompleted)));
            }

            if (question.isCorrected()) {
                viewHolder.correctIndicator.setText(mContext.getString(R.string.review_correct));
                viewHolder.correctIndicator.setBackgroundDrawable(mContext.getResources().getDrawable(R
                    .drawable.review_question_correct));
            }
        }
        return convertView;
    }

    /**
     * Off during the exam; InResultsModeReviewAdapter turns it on.
     */
    protected boolean isCorrectIndicatorVisible() {
        return false;
    }

    private static class ViewHolder {
        @InjectView(R.id.questionNumber) public TextView questionNumber;
        @InjectView(R.id.questionCorrectIndicator) public TextView correctIndicator;
        @InjectView(R.id.questionMarked) public TextView questionMarked;
        @InjectView(R.id.answersLetters) public TextView answersLetters;
    }

    public static class DataWrapper {
        private final ViewHolder mViewHolder;

        protected DataWrapper(ViewHolder viewHolder) {
            mViewHolder = viewHolder;
        }

        protected ViewHolder getViewHolder() {
            return mViewHolder;
        }
    }
}
