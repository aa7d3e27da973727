/*
 * Supplies one directory's entries to a ListView; the entries are listed once at construction and
 * never reloaded. The owning activity is held through a WeakReference, and once it is collected
 * the count drops to zero. Each row shows a file or folder icon and the entry's name, with a
 * holder kept in the row's tag so recycled rows skip the view lookups.
 */
package com.dalviria.zaltavan.rautils.fileviewer;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalviria.zaltavan.rautils.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileViewerAdapter extends BaseAdapter {
    private WeakReference<FileViewerActivity> mActivity;
    private File mFileList[];

    public FileViewerAdapter(FileViewerActivity activity, File file) {
        if (activity == null) {
            mActivity = null;
        } else {
            mActivity = new WeakReference<>(activity);
        }

        if (file == null) {
            mFileList = null;
        } else {
            // listFiles returns null when the path is not a directory or cannot be read, which
            // gives zero rows.
            mFileList = file.listFiles();
        }
    }

    private FileViewerActivity getActivity() {
        if (mActivity == null) {
            return null;
        }

        return mActivity.get();
    }

    private int getFileCount() {
        // A collected activity counts as empty too, so no row tries to load drawables without a
        // context.
        if (mFileList == null || getActivity() == null) {
            return 0;
        }

        return mFileList.length;
    }

    @Override
    public int getCount() {
        return getFileCount();
    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0 to count minus one give null instead of throwing.
        return position < getFileCount() && position >= 0 ? mFileList[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class FileCellHolder {
        private ImageView iconView;
        private TextView nameTv;

        public FileCellHolder(View cell) {
            // The tag is read back in getView when a row is recycled.
            cell.setTag(this);
            iconView = (ImageView) cell.findViewById(R.id.file_cell_icon);
            nameTv = (TextView) cell.findViewById(R.id.file_cell_name_tv);
        }

        public void setFile(File file) {
            if (file == null) {
                iconView.setImageDrawable(null);
                nameTv.setText(null);
            } else {
                // Without an activity the icon is left unchanged, so a recycled row keeps its
                // previous icon.
                Activity activity = getActivity();
                if (activity != null) {
                    if (file.isFile()) {
                        iconView.setImageDrawable(activity.getDrawable(R.drawable.ic_file));
                    } else {
                        iconView.setImageDrawable(activity.getDrawable(R.drawable.ic_folder));
                    }
                }
                nameTv.setText(file.getName());
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileCellHolder cellHolder;
        if (convertView == null) {
            // Inflates without a parent, so the root layout params of the cell layout are not
            // applied.
            convertView = LayoutInflater.from(getActivity()).inflate(R.layout.file_viewer_cell, null);
            cellHolder = new FileCellHolder(convertView);
        } else {
            cellHolder = (FileCellHolder) convertView.getTag();
        }

        // Uses the same bounds check as getItem, so an out-of-range row is blanked rather than
        // throwing.
        cellHolder.setFile(position < getFileCount() && position >= 0 ? mFileList[position] : null);

        return convertView;
    }
}
