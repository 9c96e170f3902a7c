/*
 * Shows the current exam's sections as rows, each with its name, its question count and a
 * checkbox. The checked state is kept in a static array indexed by position rather than in the
 * views, so it survives view recycling. Other code can read or set it through the static isChecked
 * and setChecked methods without holding the adapter. Creating an adapter replaces that array with
 * a new, all-unchecked one sized to the section count. Each row's DataWrapper tag also exposes the
 * bound ExamSection.
 */
package com.bradebex.vcemobileandroid.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.R;
import com.bradebex.vcemobileandroid.examparser.ExamSection;
import com.bradebex.vcemobileandroid.singletone.CurrentExamFileReaderHolder;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.util.List;

public class ExamSectionsAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<ExamSection> mSections;
    /**
     * The array is shared by all instances and belongs to the most recently constructed adapter;
     * its length equals that adapter's section count.
     */
    private static boolean[] sCheckedCheckboxes = null;

    public ExamSectionsAdapter(Context context) {
        mContext = context;
        mSections = CurrentExamFileReaderHolder.getInstance().get().getExamStructure().getSections();
        // getCount already works here because mSections is set on the line above. A new adapter
        // resets every checkbox to unchecked.
        sCheckedCheckboxes = new boolean[getCount()];
    }

    /**
     * The position must be below the section count of the last adapter created, otherwise an
     * ArrayIndexOutOfBoundsException is thrown; calling it before any adapter exists fails because
     * the array is still null.
     */
    public static void setChecked(int position, boolean value) {
        sCheckedCheckboxes[position] = value;
    }

    public static boolean isChecked(int position) {
        return sCheckedCheckboxes[position];
    }

    @Override
    public int getCount() {
        return mSections.size();
    }

    @Override
    public ExamSection getItem(int i) {
        return mSections.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder viewHolder = null;
        DataWrapper dataWrapper = null;
        if (convertView == null) {
            viewHolder = new ViewHolder();
        } else {
            viewHolder = ((DataWrapper) convertView.getTag()).getViewHolder();
        }
        // A new wrapper is made only for a new view; a recycled view keeps the wrapper and holder
        // already in its tag.
        dataWrapper = (convertView == null) ? new DataWrapper(viewHolder) : (DataWrapper) convertView.getTag();
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.exam_sections_list_item, parent, false);
            view.setTag(dataWrapper);
            Aibolit.doInjections(viewHolder, view);
        } else {
            view = convertView;
        }

        ExamSection section = getItem(position);
        viewHolder.sectionName.setText(section.getName());
        viewHolder.questionCount.setText(mContext.getString(R.string.questionsCount, section.getQuestionsOffsets().size()));
        // The checkbox is set from the array, not left as is, because a recycled view still shows
        // the checkbox state of the row it last displayed.
        viewHolder.checkbox.setChecked(sCheckedCheckboxes[position]);
        final ViewHolder holder = viewHolder;
        // A new listener is attached on each bind so it captures the current position; a listener
        // kept from an earlier bind would write into the wrong row's slot.
        viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On click the checkbox has already toggled, so its new state is copied into the
                // array.
                sCheckedCheckboxes[position] = holder.checkbox.isChecked();
            }
        });
        dataWrapper.setExamSection(section);

        return view;
    }

    private static class ViewHolder {
        @InjectView(R.id.sectionChecked)
        CheckBox checkbox;
        @InjectView(R.id.sectionName)
        TextView sectionName;
        @InjectView(R.id.questionCount)
        TextView questionCount;
    }

    /**
     * Public so click handlers can read the ExamSection bound to a row from its view tag.
     */
    public static class DataWrapper {

        private final ViewHolder mViewHolder;
        private ExamSection mExamSection = null;

        protected DataWrapper(ViewHolder viewHolder) {
            mViewHolder = viewHolder;
        }

        public ExamSection getExamSection() {
            return mExamSection;
        }

        protected void setExamSection(ExamSection examSection) {
            this.mExamSection = examSection;
        }

        protected ViewHolder getViewHolder() {
            return mViewHolder;
        }

    }

}
