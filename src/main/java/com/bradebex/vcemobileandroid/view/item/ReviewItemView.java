/*
 * A RelativeLayout row that summarizes one reviewed question: its number, the chosen answers, a
 * correct or incorrect badge and a marked flag. afterViews fills the holder once the layout is
 * inflated, and bind then writes every field of the row in one call. Because list rows are reused,
 * bind sets each view's state explicitly instead of relying on earlier values.
 */
package com.bradebex.vcemobileandroid.view.item;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.Views;

import com.bradebex.vcemobileandroid.R;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EViewGroup;

@EViewGroup(R.layout.view_review_item)
public class ReviewItemView extends RelativeLayout {

    private final ViewHolder viewHolder = new ViewHolder();

    public ReviewItemView(Context context) {
        super(context);
    }

    public ReviewItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReviewItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public void bind(int index, CharSequence checkedAnswers, boolean correct, boolean questionMarked, boolean checkCorrect) {
        // The index counts from zero but the number shown counts from one, so index 0 displays
        // "1".
        viewHolder.questionNumber.setText(String.valueOf(index + 1));
        // Null means the question was never answered and shows the review_incompleted string. An
        // empty but non-null sequence is shown as it is.
        viewHolder.checkedAnswers.setText(null == checkedAnswers ? getContext().getString(R.string.review_incompleted) : checkedAnswers);
        // The badge appears only when checkCorrect is true. Its background and text are still set
        // below even when it is hidden.
        viewHolder.correctIndicator.setVisibility(checkCorrect ? VISIBLE : GONE);
        viewHolder.correctIndicator.setBackgroundResource(correct ? R.drawable.review_question_correct : R.drawable.review_question_incorrect);
        // The chosen string is parsed as HTML, so any markup in the resource is shown as styled
        // text.
        viewHolder.correctIndicator.setText(Html.fromHtml(getContext().getString(correct ? R.string.review_correct : R.string.review_incorrect)));
        viewHolder.questionMarked.setVisibility(questionMarked ? VISIBLE : GONE);
    }

    @AfterViews
    void afterViews() {
        Views.inject(viewHolder, this);
    }

    static final class ViewHolder {

        @InjectView(R.id.questionNumber)
        public TextView questionNumber;

        @InjectView(R.id.questionCorrectIndicator)
        public TextView correctIndicator;

        @InjectView(R.id.answersLetters)
        public TextView checkedAnswers;

        @InjectView(R.id.questionMarked)
        public TextView questionMarked;

    }
}
