/*
 * Builds the rows of a list of the current exam's completed passages, fetched once in the
 * constructor and showing each passage's start time, score and incorrect-answer count. When there
 * are no passages, a single disabled placeholder row is shown instead. In preview mode, a list
 * longer than the maxViewingSessions resource is cut to that many rows plus a trailing "show more"
 * row. Each row view carries a DataWrapper tag that holds its ViewHolder and the bound passage;
 * the passage is null for placeholder and "show more" rows, so click handlers can tell them apart.
 */
package com.bradebex.vcemobileandroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.database.ExamPassage;
import com.bradebex.vcemobileandroid.singletone.CurrentExamHolder;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.util.List;

public class CompletedPassagesAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<ExamPassage> mCompletedPassages;
    private final int mMaxViewingSessions;
    private final boolean mShowMoreItem;
    private final boolean mNoPassages;
    private final boolean mPreviewMode;

    /**
     * The passage list, the row limit and both flags are computed once here, so the adapter does
     * not see passages completed after construction.
     */
    public CompletedPassagesAdapter(Context context, boolean previewMode) {
        mContext = context;
        mPreviewMode = previewMode;
        mCompletedPassages = ExamPassage.getCompletedPassages(context.getApplicationContext(), CurrentExamHolder.getInstance().get());
        mMaxViewingSessions = context.getResources().getInteger(R.integer.maxViewingSessions);
        // The list only overflows when it has strictly more passages than the limit; exactly
        // maxViewingSessions passages need no "show more" row.
        mShowMoreItem = mCompletedPassages.size() > mMaxViewingSessions;
        mNoPassages = mCompletedPassages.size() == 0;
    }

    @Override
    public int getCount() {
        // Example with maxViewingSessions 5: 8 passages in preview mode give 6 rows, the last
        // being "show more"; outside preview mode they give 8 rows; 0 passages give 1 placeholder
        // row in either mode.
        return mPreviewMode && mShowMoreItem ? mMaxViewingSessions + 1 : (mNoPassages ? 1 : mCompletedPassages.size());
    }

    @Override
    public ExamPassage getItem(int i) {
        // In getView this is only reached for passage rows, so the placeholder and "show more"
        // positions never index the list.
        return mCompletedPassages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public boolean isEnabled(int i) {
        // With no passages every row (only the placeholder) is disabled, so it cannot be clicked.
        return !mNoPassages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder viewHolder = null;
        DataWrapper dataWrapper = null;
        // A fresh view gets a new holder and tag whose fields Aibolit injects from the layout; a
        // recycled view reuses the holder stored in its tag.
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.completed_passages_list_item, parent, false);
            viewHolder = new ViewHolder();
            dataWrapper = new DataWrapper(viewHolder);
            view.setTag(dataWrapper);
            Aibolit.doInjections(viewHolder, view);
        } else {
            view = convertView;
            dataWrapper = (DataWrapper) view.getTag();
            viewHolder = dataWrapper.getViewHolder();
        }

        // With no passages the only row is the placeholder; in preview mode the last row may be
        // "show more"
        if (mNoPassages || mPreviewMode && (position == getCount() - 1) && mShowMoreItem) {
            // Visibility and text colour are set on every bind because a recycled view may
            // previously have shown a passage row, or the other kind of special row.
            viewHolder.score.setVisibility(View.GONE);
            viewHolder.incorrectQuestionCount.setVisibility(View.GONE);
            viewHolder.passageDateTime.setText(mNoPassages ? R.string.examModes_noCompletedPassages : R.string.examModes_showMore);
            viewHolder.passageDateTime.setTextColor(mContext.getResources().getColor(mNoPassages ? R.color.disabledExamMode : android.R.color.black));
            viewHolder.arrow.setVisibility(mNoPassages ? View.GONE : View.VISIBLE);
            // A null passage marks this row as one without a passage for whoever reads the tag.
            dataWrapper.setExamPassage(null);
        } else {
            viewHolder.score.setVisibility(View.VISIBLE);
            viewHolder.incorrectQuestionCount.setVisibility(View.VISIBLE);
            ExamPassage examPassage = getItem(position);
            int questionCount = examPassage.getQuestionsOffsets().size();
            int correctQuestionCount = examPassage.getCorrectQuestionCount();
            // The cast to float avoids integer division: 7 correct out of 9 gives 77.78, which
            // rounds to 78. If questionCount were 0 the division gives NaN and Math.round returns
            // 0.
            int score = Math.round((float) correctQuestionCount / questionCount * 100f);
            viewHolder.passageDateTime.setText(examPassage.getFormattedStartTime());
            viewHolder.score.setText(mContext.getString(R.string.completedPassages_score, score));
            // The incorrect count is derived, not stored: 9 questions with 7 correct show 2 of 9.
            viewHolder.incorrectQuestionCount.setText(mContext.getString(R.string.completedPassages_incorrect, questionCount - correctQuestionCount, questionCount));
            dataWrapper.setExamPassage(examPassage);
        }

        return view;
    }

    private static class ViewHolder {
        @InjectView(R.id.passageDateTime)
        TextView passageDateTime;
        @InjectView(R.id.score)
        TextView score;
        @InjectView(R.id.incorrectQuestionCount)
        TextView incorrectQuestionCount;
        @InjectView(R.id.arrow)
        ImageView arrow;
    }

    /**
     * Public so that click listeners outside the adapter can read the passage bound to a clicked
     * row from its view tag.
     */
    public static class DataWrapper {

        private final ViewHolder mViewHolder;
        private ExamPassage mExamPassage = null;

        protected DataWrapper(ViewHolder viewHolder) {
            mViewHolder = viewHolder;
        }

        public ExamPassage getExamPassage() {
            return mExamPassage;
        }

        protected ViewHolder getViewHolder() {
            return mViewHolder;
        }

        protected void setExamPassage(ExamPassage examPassage) {
            this.mExamPassage = examPassage;
        }

    }

}
