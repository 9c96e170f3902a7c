/*
 * Lists the exam category directories that an exam category can be moved into, as an indented tree
 * under the app's directory on external storage. The constructor puts the root at level 0 first,
 * then walks its subdirectories depth first, so each directory is followed by its own descendants
 * one level deeper. The directory being moved is left out together with everything beneath it, so
 * neither it nor its subdirectories can be picked as the target. Each row's DataWrapper tag holds
 * the target directory for the click handler.
 */
package com.bradebex.vcemobileandroid.adapter;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bradebex.vcemobileandroid.R;
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MoveExamCategoryAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Pair<Integer, File>> mExamCategoryDirectories;

    public MoveExamCategoryAdapter(Context context, File examCategoryToMoving) {
        mContext = context;
        mExamCategoryDirectories = new ArrayList<Pair<Integer, File>>();
        // The root's name comes from the vcemobileDir string resource, resolved against external
        // storage.
        File rootDirectory = new File(Environment.getExternalStorageDirectory(), mContext.getString(R.string.vcemobileDir));
        mExamCategoryDirectories.add(new Pair<Integer, File>(0, rootDirectory));

        // Children start at level 1 so they indent one step past the root.
        List<Pair<Integer, File>> categories = getExamCategoryDirectories(1, rootDirectory, examCategoryToMoving);
        mExamCategoryDirectories.addAll(categories);
    }

    @Override
    public int getCount() {
        return mExamCategoryDirectories.size();
    }

    @Override
    public Pair<Integer, File> getItem(int position) {
        return mExamCategoryDirectories.get(position);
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
            viewHolder = new ViewHolder();
            dataWrapper = new DataWrapper(viewHolder);
            convertView = LayoutInflater.from(mContext).inflate(R.layout.move_exam_category_list_item, parent,
                    false);
            Aibolit.doInjections(viewHolder, convertView);
            convertView.setTag(dataWrapper);
        } else {
            dataWrapper = (DataWrapper) convertView.getTag();
            viewHolder = dataWrapper.getViewHolder();
        }

        Pair<Integer, File> pair = getItem(position);
        int indentLevel = pair.first;
        File file = pair.second;

        ViewGroup.LayoutParams layoutParams = viewHolder.leftIndent.getLayoutParams();
        // The indent width is the level times the mediumPaddingValue dimension, rounded to pixels;
        // with a 16 px padding, a level-2 directory is indented 32 px.
        layoutParams.width = Math.round(indentLevel
                * mContext.getResources().getDimension(R.dimen.mediumPaddingValue));
        viewHolder.leftIndent.setLayoutParams(layoutParams);

        // The root row shows "/" rather than its directory name.
        viewHolder.examCategoryName.setText(position == 0 ? "/" : file.getName());
        dataWrapper.setDirectory(file);
        return convertView;
    }

    private List<Pair<Integer, File>> getExamCategoryDirectories(int level, File startDirectory,
            final File directoryToExclude) {
        List<Pair<Integer, File>> examCategoryDirectories = new ArrayList<Pair<Integer, File>>();
        // Only directories are listed; plain files such as exam files are skipped.
        File[] files = startDirectory.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        // The list view is backed by the array, so this sorts files itself, in File's path order,
        // before the loop runs.
        Collections.sort(Arrays.asList(files));
        for (File file : files) {
            // Paths are compared as absolute strings, so a match needs the same path spelling; on
            // a match the directory is neither added nor recursed into.
            if (!file.getAbsolutePath().equals(directoryToExclude.getAbsolutePath())) {
                examCategoryDirectories.add(new Pair<Integer, File>(level, file));
                examCategoryDirectories.addAll(getExamCategoryDirectories(level + 1, file, directoryToExclude));
            }
        }
        return examCategoryDirectories;
    }

    private static class ViewHolder {
        @InjectView(R.id.leftIndent) View leftIndent;
        @InjectView(R.id.examCategoryName) TextView examCategoryName;
    }

    public static class DataWrapper {
        private File mDirectory = null;
        private final ViewHolder mViewHolder;

        protected DataWrapper(ViewHolder viewHolder) {
            mViewHolder = viewHolder;
        }

        public File getDirectory() {
            return mDirectory;
        }

        protected void setDirectory(File directory) {
            mDirectory = directory;
        }

        protected ViewHolder getViewHolder() {
            return mViewHolder;
        }
    }
}
