/*
 * Shows a directory listing as rows of icon and name, with an optional ".." row on top for going
 * up a level. getCount adds one row when showFolderUp is set, and getView shifts the position back
 * by one before indexing the file list, while getItem indexes the list directly. Each view's
 * DataWrapper tag records the bound file, null for the ".." row, so click handling can tell going
 * up from picking an entry.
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
import com.danikula.aibolit.Aibolit;
import com.danikula.aibolit.annotation.InjectView;

import java.io.File;
import java.util.List;

public class FileViewerAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<File> mFiles;
    private final boolean mShowFolderUp;

    public FileViewerAdapter(Context context, List<File> files, boolean showFolderUp) {
        mContext = context;
        mFiles = files;
        mShowFolderUp = showFolderUp;
    }

    @Override
    public int getCount() {
        // For example, three files with showFolderUp set give four rows.
        return mFiles.size() + (mShowFolderUp ? 1 : 0);
    }

    @Override
    public File getItem(int position) {
        return mFiles.get(position);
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
            convertView = LayoutInflater.from(mContext).inflate(R.layout.add_local_file_list_item, parent, false);
            viewHolder = new ViewHolder();
            dataWrapper = new DataWrapper(viewHolder);
            convertView.setTag(dataWrapper);
            Aibolit.doInjections(viewHolder, convertView);
        } else {
            dataWrapper = (DataWrapper) convertView.getTag();
            viewHolder = dataWrapper.getViewHolder();
        }
        // Position 0 is the ".." row when showFolderUp is set; otherwise the offset is subtracted,
        // so with the flag set position 2 maps to list index 1.
        File file = (mShowFolderUp && position == 0) ? null : getItem(position - (mShowFolderUp ? 1 : 0));
        int examFileIconResId;
        if (file == null) {
            examFileIconResId = R.drawable.ic_folder_up;
        } else if (file.isDirectory()) {
            examFileIconResId = R.drawable.ic_folder;
        } else {
            // The extension test is done on the lower-cased name, so ".VCEM" also gets the vcem
            // icon; any other plain file gets the vce icon.
            examFileIconResId = file.getName().toLowerCase().endsWith(".vcem") ? R.drawable.ic_exam_file_vcem : R.drawable.ic_exam_file_vce;
        }
        viewHolder.icon.setImageResource(examFileIconResId);
        viewHolder.item.setText((file == null) ? ".." : file.getName());
        // A null file here marks the ".." row for whoever reads the tag.
        dataWrapper.setFile(file);
        return convertView;
    }

    private static class ViewHolder {
        @InjectView(R.id.icon) ImageView icon;
        @InjectView(R.id.item) TextView item;
    }

    public static class DataWrapper {
        private File mFile = null;
        private final ViewHolder mViewHolder;

        protected DataWrapper(ViewHolder viewHolder) {
            mViewHolder = viewHolder;
        }

        public File getFile() {
            return mFile;
        }

        protected ViewHolder getViewHolder() {
            return mViewHolder;
        }

        protected void setFile(File file) {
            mFile = file;
        }
    }
}
