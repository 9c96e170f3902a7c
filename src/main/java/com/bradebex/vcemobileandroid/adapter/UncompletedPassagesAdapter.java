/*
 * Lists the unfinished passages of the current exam so that a saved session can be resumed.
 * Passages are loaded once in the constructor for the exam held by CurrentExamHolder, and the
 * constructor also derives the flags that shape the list. In preview mode the list is capped at
 * the maxViewingSessions resource plus a "show more" row, and an empty list becomes a single
 * disabled "no saved sessions" row. getCount, isEnabled and getView all read these flags, and each
 * row's DataWrapper tag holds the bound passage, which is null for either special row.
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

public class UncompletedPassagesAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<ExamPassage> mUncompletedPassages;
    private final int mMaxViewingSessions;
    private final boolean mPreviewMode;
    private final boolean mShowMoreItem;
    private final boolean mNoPassages;

    public UncompletedPassagesAdapter(Context context, boolean previewMode) {
        mContext = context;
        mPreviewMode = previewMode;
        mUncompletedPassages = ExamPassage.getUncompletedPassages(context.getApplicationContext(),
            CurrentExamHolder.getInstance().get());
        mMaxViewingSessions = context.getResources().getInteger(R.integer.maxViewingSessions);
        // A "show more" row is needed only when there are more passages than the cap allows.
        mShowMoreItem = (mUncompletedPassages.size() > mMaxViewingSessions);
        mNoPassages = (mUncompletedPassages.size() == 0);
    }

    @Override
    public int getCount() {
        // With a cap of 3 and 5 passages, preview mode gives 4 rows, the last being "show more",
        // while full mode gives all 5; no passages gives 1 row in either mode.
        return mPreviewMode && mShowMoreItem ? mMaxViewingSessions + 1 : mNoPassages ? 1 : mUncompletedPassages
            .size();
    }

    @Override
    public ExamPassage getItem(int position) {
        return mUncompletedPassages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows are disabled only when the list is empty, so the "no saved sessions" row can't be
        // clicked; otherwise every row, "show more" included, is enabled.
        return !mNoPassages;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        DataWrapper dataWrapper;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.uncompleted_passages_list_item, parent,
                false);
            viewHolder = new ViewHolder();
            dataWrapper = new DataWrapper(viewHolder);
            convertView.setTag(dataWrapper);
            Aibolit.doInjections(viewHolder, convertView);
        } else {
            dataWrapper = (DataWrapper) convertView.getTag();
            viewHolder = dataWrapper.getViewHolder();
        }

        // With no passages the only row is the "no sessions" row, in either mode. In preview mode
        // the last row may also be the "show more" row instead of a passage.
        if (mNoPassages || mPreviewMode && (position == getCount() - 1) && mShowMoreItem) {
            viewHolder.passageProgress.setVisibility(View.GONE);
            viewHolder.passageDateTime
                .setText(mNoPassages ? R.string.examModes_noSavedSessions : R.string.examModes_showMore);
            viewHolder.passageDateTime.setTextColor(mContext.getResources().getColor(
                mNoPassages ? R.color.disabledExamMode : android.R.color.black));
            viewHolder.arrow.setVisibility(mNoPassages ? View.GONE : View.VISIBLE);
            // A null passage marks a row that is not a saved session.
            dataWrapper.setExamPassage(null);
        } else {
            // The progress text is made visible again because a recycled view may come from a
            // special row that hid it.
            viewHolder.passageProgress.setVisibility(View.VISIBLE);
            ExamPassage examPassage = getItem(position);
            viewHolder.passageDateTime.setText(examPassage.getFormattedStartTime());
            // Progress comes from the passage and is formatted into the
            // review_uncompletedPassageProgress string.
            viewHolder.passageProgress.setText(mContext.getString(R.string.review_uncompletedPassageProgress,
                examPassage.getProgress()));
            dataWrapper.setExamPassage(examPassage);
        }
        return convertView;
    }

    private static class ViewHolder {
        @InjectView(R.id.passageDateTime) TextView passageDateTime;
        @InjectView(R.id.passageProgress) TextView passageProgress;
        @InjectView(R.id.arrow) ImageView arrow;
    }

    public static class DataWrapper {
        private ExamPassage mExamPassage = null;
        private final ViewHolder mViewHolder;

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
            mExamPassage = examPassage;
        }
    }
}
