/*
 * Lists exam files and folders, showing each entry's icon, display name, and a badge with the
 * number of uncompleted passages. For a plain file, the icon and name come from an ExamFileReader,
 * and the stored exam is looked up in the database by the file's custom CRC. The badge count is
 * the uncompleted passages of that exam. For a folder, the count is summed recursively over its
 * entries, and a sub-exam count is also shown. Folder traversal keeps only subfolders and files
 * that ExamFileReader accepts as valid. Each row's DataWrapper tag exposes the bound File to click
 * handlers.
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
import com.bradebex.vcemobileandroid.database.Exam;
import com.bradebex.vcemobileandroid.database.ExamPassage;
import com.bradebex.vcemobileandroid.examparser.ExamFileReader;
import com.bradebex.vcemobileandroid.util.FileSystemUtil;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExamFilesAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<File> mExamFiles;

    /**
     * The list is used as given; getCount and getItem read it directly, so changes to it show up
     * on the next bind.
     */
    public ExamFilesAdapter(Context context, List<File> examFiles) {
        mContext = context;
        mExamFiles = examFiles;
    }

    @Override
    public int getCount() {
        return mExamFiles.size();
    }

    @Override
    public File getItem(int i) {
        return mExamFiles.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder viewHolder = null;
        DataWrapper dataWrapper = null;
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.exam_files_list_item, parent, false);
            viewHolder = new ViewHolder();
            dataWrapper = new DataWrapper(viewHolder);
            view.setTag(dataWrapper);
            Aibolit.doInjections(viewHolder, view);
        } else {
            view = convertView;
            dataWrapper = (DataWrapper) view.getTag();
            viewHolder = dataWrapper.getViewHolder();
        }

        File examFile = getItem(position);
        // This walks the file system and queries the database for every bind, so a large folder is
        // rescanned each time its row is drawn.
        int sessionCount = getUncompletedSessionCount(examFile);
        // The badge is hidden when the count is zero, but its text is still updated so a recycled
        // view never keeps an old number.
        viewHolder.sessionCountIndicator.setVisibility(sessionCount > 0 ? View.VISIBLE : View.GONE);
        viewHolder.sessionCountIndicator.setText(String.valueOf(sessionCount));
        // The sub-exam count line is visible only for folders, and is shown or hidden on every
        // bind because recycled views may have shown the other kind.
        viewHolder.subExamCount.setVisibility(examFile.isDirectory() ? View.VISIBLE : View.GONE);
        if (examFile.isDirectory()) {
            viewHolder.examIcon.setImageResource(R.drawable.ic_exams_category);
            viewHolder.examDisplayName.setText(examFile.getName());
            viewHolder.subExamCount.setText(mContext.getString(R.string.examFiles_subExamCount, getSubExamFileCount(examFile)));
        } else {
            // A plain entry is opened as an exam file only to get its icon and display name.
            ExamFileReader examFileReader = new ExamFileReader(examFile.getAbsolutePath());
            viewHolder.examIcon.setImageResource(examFileReader.getExamFileIconResourceId());
            viewHolder.examDisplayName.setText(examFileReader.getExamDisplayName());
        }
        dataWrapper.setExamFile(examFile);

        return view;
    }

    /**
     * Files not yet known to the database (no exam for their checksum) count as 0; a folder
     * delegates to the list overload, which recurses back here for each valid entry.
     */
    private int getUncompletedSessionCount(File file) {
        int result = 0;
        if (file.isDirectory()) {
            result = getUncompletedSessionCount(getSubFiles(file));
        } else {
            // The exam is found by the file's content checksum, not by its path, so a file that is
            // renamed or moved still maps to the same stored exam.
            Exam exam = Exam.findByChecksum(mContext, FileSystemUtil.getFileCustomCrc(file));
            result = (exam == null) ? 0 : ExamPassage.getUncompletedPassages(mContext, exam).size();
        }
        return result;
    }

    /**
     * This is the sum over the given files. An empty list, including an unreadable folder, gives
     * 0.
     */
    private int getUncompletedSessionCount(List<File> files) {
        int result = 0;
        for (File file : files) {
            result += getUncompletedSessionCount(file);
        }
        return result;
    }

    private List<File> getSubFiles(File examFile) {
        List<File> result = new ArrayList<File>();
        File[] files = examFile.listFiles();
        // listFiles() returns null for directories that cannot be read
        if (files == null) {
            return result;
        }
        for (File file : files) {
            // Subfolders are kept without checking their contents, so an empty folder still
            // appears as an entry; files are kept only if ExamFileReader accepts them.
            if (file.isDirectory() || new ExamFileReader(file.getAbsolutePath()).isValid()) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * This counts valid exam files at any depth. A folder with 2 valid files and a subfolder
     * holding 1 valid file gives 3; subfolders themselves add nothing.
     */
    private int getSubExamFileCount(File dir) {
        int result = 0;

        List<File> files = getSubFiles(dir);
        for (File file : files) {
            if (file.isDirectory()) {
                result += getSubExamFileCount(file);
            } else {
                if (new ExamFileReader(file.getAbsolutePath()).isValid()) {
                    result++;
                }
            }
        }

        return result;
    }

    private static class ViewHolder {
        @InjectView(R.id.examDisplayName)
        public TextView examDisplayName;
        @InjectView(R.id.examIcon)
        public ImageView examIcon;
        @InjectView(R.id.sessionCountIndicator)
        public TextView sessionCountIndicator;
        @InjectView(R.id.subExamCount)
        public TextView subExamCount;
    }

    /**
     * Public so click handlers can recover the File bound to a row and decide whether to open a
     * folder or an exam.
     */
    public static class DataWrapper {

        private final ViewHolder mViewHolder;
        private File mExamFile = null;

        protected DataWrapper(ViewHolder viewHolder) {
            mViewHolder = viewHolder;
        }

        protected ViewHolder getViewHolder() {
            return mViewHolder;
        }

        protected void setExamFile(File examFile) {
            this.mExamFile = examFile;
        }

        public File getExamFile() {
            return mExamFile;
        }

    }

}
