/*
 * Lists the exam variants of the exam file currently held by CurrentExamFileReaderHolder, one row
 * per variant showing its name and question count. The list is fetched once in the constructor, so
 * the holder must already hold a reader with a parsed structure before the adapter is built. Each
 * row's view carries a DataWrapper tag that holds both its cached child views and the variant last
 * bound to it, so a click handler can read the chosen ExamVariant straight from the clicked view.
 */
package com.bradebex.vcemobileandroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.examparser.ExamVariant;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.util.List;

public class ExamVariantsAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<ExamVariant> mExams;

    public ExamVariantsAdapter(Context context) {
        mContext = context;
        // The list reference is taken once here, and getCount and getItem read from it for the
        // adapter's whole life.
        mExams = CurrentExamFileReaderHolder.getInstance().get().getExamStructure().getExams();
    }

    @Override
    public int getCount() {
        return mExams.size();
    }

    @Override
    public ExamVariant getItem(int position) {
        return mExams.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        DataWrapper dataWrapper;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.exam_variants_list_item, parent, false);
            viewHolder = new ViewHolder();
            dataWrapper = new DataWrapper(viewHolder);
            convertView.setTag(dataWrapper);
            Aibolit.doInjections(viewHolder, convertView);
        } else {
            dataWrapper = (DataWrapper) convertView.getTag();
            viewHolder = dataWrapper.getViewHolder();
        }
        ExamVariant exam = getItem(position);
        viewHolder.examVariantName.setText(exam.getName());
        // The question count is the number of question offsets the variant records, formatted into
        // the questionsCount string.
        viewHolder.questionCount.setText(mContext.getString(R.string.questionsCount, exam.getQuestionsOffsets().size()));
        // The variant is rebound on every call so the tag stays in step when a recycled row moves
        // to another position.
        dataWrapper.setExam(exam);
        return convertView;
    }

    private static class ViewHolder {
        @InjectView(R.id.examVariantName) TextView examVariantName;
        @InjectView(R.id.questionCount) TextView questionCount;
    }

    public static class DataWrapper {
        private ExamVariant mExam = null;
        private final ViewHolder mViewHolder;

        protected DataWrapper(ViewHolder viewHolder) {
            mViewHolder = viewHolder;
        }

        public ExamVariant getExam() {
            return mExam;
        }

        protected void setExam(ExamVariant exam) {
            mExam = exam;
        }

        protected ViewHolder getViewHolder() {
            return mViewHolder;
        }
    }
}
