/*
 * Lists per-section results for the finished exam held by CurrentExamManagerHolder, with each row
 * showing a section name, its question count and the user's score percentage for it. Section ids
 * come from the ExamManager, and names are resolved through the exam structure held by
 * CurrentExamFileReaderHolder. When some questions have no section, an extra first row for them is
 * put before the sections. All later positions are then shifted by one before being used as
 * indexes into the section id list.
 */
package com.bradebex.vcemobileandroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.exam.ExamManager;
import com.bradebex.vcemobileandroid.examparser.ExamSection;
import com.bradebex.vcemobileandroid.examparser.ExamStructure;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.bradebex.vcemobileandroid.singletone.CurrentExamManagerHolder;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.util.List;

public class ExamResultsSectionsReviewAdapter extends BaseAdapter {

    private final Context mContext;
    private final ExamManager mExamManager;
    private final boolean mHasQuestionsWithoutSection;
    private final ExamStructure mExamStructure;
    /**
     * These are the ids of the sections listed as rows, in row order. They do not include the id
     * for questions without a section.
     */
    private final List<Integer> mSectionsIds;

    public ExamResultsSectionsReviewAdapter(Context context) {
        mContext = context;

        mExamManager = CurrentExamManagerHolder.getInstance().get();
        // Section id -1 stands for questions that belong to no section
        mHasQuestionsWithoutSection = mExamManager.getQuestionCountBySectionId(ExamManager.SECTION_ID_QUESTIONS_WITHOUT_SECTION) > 0;
        mExamStructure = CurrentExamFileReaderHolder.getInstance().get().getExamStructure();
        mSectionsIds = mExamManager.getSectionsIds();
    }

    @Override
    public int getCount() {
        // Example: 3 section ids plus unsectioned questions give 4 rows, with row 0 for the
        // unsectioned questions and rows 1 to 3 for the sections.
        return mSectionsIds.size() + (mHasQuestionsWithoutSection ? 1 : 0);
    }

    @Override
    public ExamSection getItem(int index) {
        // The index here is into mSectionsIds, not a list position; callers subtract the one-row
        // offset first, so with unsectioned questions present position 2 maps to
        // mSectionsIds.get(1).
        return mExamStructure.getSectionById(mSectionsIds.get(index));
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder viewHolder = null;
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.exam_result_sections_review_list_item, parent, false);
            viewHolder = new ViewHolder();
            DataWrapper dataWrapper = new DataWrapper(viewHolder);
            view.setTag(dataWrapper);
            Aibolit.doInjections(viewHolder, view);
        } else {
            view = convertView;
            DataWrapper dataWrapper = (DataWrapper) view.getTag();
            viewHolder = dataWrapper.getViewHolder();
        }

        int sectionId = getSectionId(position);
        String sectionName = getSectionName(sectionId, position);
        viewHolder.sectionName.setText(sectionName);
        // The count and percentage are both looked up by section id, which also works for the
        // unsectioned id, so the extra row needs no special case here.
        viewHolder.questionCount.setText(mContext.getString(R.string.questionsCount, mExamManager.getQuestionCountBySectionId(sectionId)));
        viewHolder.correctsAnswers.setText(mContext.getString(R.string.examResult_sectionsReviewCorrect, mExamManager.getUserScorePercents(sectionId)));

        return view;
    }

    private int getSectionId(int position) {
        // Position 0 maps to the unsectioned id only when that row exists; otherwise every
        // position maps straight to a section.
        return mHasQuestionsWithoutSection && (position == 0)
                ? ExamManager.SECTION_ID_QUESTIONS_WITHOUT_SECTION
                : getItem(position - (mHasQuestionsWithoutSection ? 1 : 0)).getId();
    }

    private String getSectionName(int sectionId, int position) {
        // The name for the unsectioned row comes from resources because it has no ExamSection;
        // other rows reuse the same position offset as getSectionId.
        return (sectionId == ExamManager.SECTION_ID_QUESTIONS_WITHOUT_SECTION
                ? mContext.getString(R.string.examResult_questionsWithoutSection)
                : getItem(position - (mHasQuestionsWithoutSection ? 1 : 0)).getName());
    }

    private static class ViewHolder {
        @InjectView(R.id.sectionName)
        TextView sectionName;
        @InjectView(R.id.questionCount)
        TextView questionCount;
        @InjectView(R.id.correctAnswers)
        TextView correctsAnswers;
    }

    /**
     * The tag holds only the view holder, as rows carry no data for click handlers.
     */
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
