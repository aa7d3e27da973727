/*
 * Lists one directory, whose absolute path arrives under "File_Key" in the launching intent or the
 * saved state, in a ListView fed by FileViewerAdapter. Tapping a folder starts a new instance of
 * this activity for it, so each level is its own screen and Back or Up returns to the parent.
 * Tapping a file copies it to a folder under the SD card root named after the app, then asks
 * another app to view the copy, or offers a share chooser when no viewer resolves. The path is
 * saved with the instance state so a recreated screen shows the same folder.
 */
package com.dalviria.zaltavan.rautils.fileviewer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.dalviria.zaltavan.rautils.R;
import com.dalviria.zaltavan.rautils.utils.FileManager;
import com.dalviria.zaltavan.rautils.utils.RAProviderHelper;
import com.dalviria.zaltavan.rautils.utils.RAUtil;

import java.io.File;

public class FileViewerActivity extends AppCompatActivity {
    private File mFile;
    private FileViewerAdapter mAdapter;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_viewer_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        if (intent != null) {
            String dirPath = intent.getStringExtra("File_Key");
            if (dirPath != null) {
                mFile = new File(dirPath);
            }
        }

        // Runs after the intent check, so a saved path under the same key wins over the intent's.
        if (savedInstanceState != null) {
            String dirPath = savedInstanceState.getString("File_Key");
            if (dirPath != null) {
                mFile = new File(dirPath);
            }
        }

        // mFile may still be null here; the adapter then reports zero rows.
        mAdapter = new FileViewerAdapter(this, mFile);
        mListView = (ListView) findViewById(R.id.file_list_view);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns null for a position outside the list, which clickFileCell
                // ignores.
                File file = (File) mAdapter.getItem(position);
                clickFileCell(file);
            }
        });
    }

    private void clickFileCell(File file) {
        if (file == null || !file.exists()) {
            return;
        }

        if (file.isDirectory()) {
            if (file.exists() && !file.isFile()) {
                // Passes the absolute path under the key onCreate reads, opening a deeper level on
                // top of this one.
                Intent intent = new Intent(this, FileViewerActivity.class);
                intent.putExtra("File_Key", file.getAbsolutePath());
                startActivity(intent);
            }
        } else {
            if (file.exists() && file.isFile()) {
                String fileName = file.getName();
                String filePath = file.getAbsolutePath();

                // Copy the file into the app folder on external storage before handing it to another app
                String docPath = FileManager.SDCardRoot() + RAUtil.getApplicationName(getApplicationContext());
                File checkDirectory = new File(docPath);
                if (!checkDirectory.exists()) {
                    checkDirectory.mkdirs();
                }

                // The copy keeps the original file name inside the app folder.
                docPath = docPath + File.separator + fileName;

                FileManager.copyFile(filePath, docPath);

                Application application = getApplication();
                // The FileProvider authority is taken from the Application, so without the
                // delegate the method stops after the copy and opens nothing.
                if (application == null || !(application instanceof RAProviderHelper.ProviderHelperDelegate)) {
                    return;
                }
                RAProviderHelper.ProviderHelperDelegate delegate = (RAProviderHelper.ProviderHelperDelegate) application;
                String providerAuthorities = delegate.getProviderAuthorities();
                // The activity starts the viewer: an application context can't start one without a new task.
                Context context = this;
                File docFile = new File(docPath);

                // The existence check stops here when the copy did not produce the target file.
                if (context == null || !docFile.exists()) {
                    return;
                }
                String mimeType = FileManager.getMimeType(docFile.getPath());
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(context, providerAuthorities, docFile);
                    openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    uri = Uri.fromFile(docFile);
                }

                openIntent.setDataAndType(uri, mimeType);
                // MATCH_DEFAULT_ONLY limits the lookup to activities that accept the default
                // category, which startActivity requires for an implicit intent; null means no app
                // views this type.
                ResolveInfo info = context.getPackageManager().resolveActivity(openIntent, PackageManager.MATCH_DEFAULT_ONLY);
                if (null != info) {
                    try {
                        context.startActivity(openIntent);
                    } catch (Exception ex) {
                        // startActivity can still fail after a match, so the error is logged
                        // instead of crashing.
                        String result = "activity not found for " + mimeType + " over " + uri;
                        Log.e("Show Dialog Error", result, ex);
                    }

                } else {
                    // Without a viewer, the same URI and type are offered through a share chooser.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                        intent.setType(mimeType);
                        context.startActivity(Intent.createChooser(intent, "Share"));

                    } catch (Exception e) {
                        Log.e("Show Dialog Error", "openFileAtPath: ", e);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        switch (menuId){
            // The Up arrow enabled in onCreate just closes this level, going back to the parent
            // folder's screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the path only when one was known, so a screen opened without a path restores
        // without one.
        if (mFile != null) {
            outState.putString("File_Key", mFile.getAbsolutePath());
        }
    }
}
