/*
 * Shows the upload queue of an RAUploadManager as a list, newest task first, and lets the user
 * clear it. The activity binds to the RAService subclass passed in the "service" extra. Once
 * connected, it takes the manager from the service binder, copies and reverses the manager's queue
 * into task_arr, and installs a UIUpdateListener so the manager can push cell or list changes. A
 * broadcast receiver also rebuilds task_arr from the manager when the count-change action arrives.
 * TaskAdapter reads task_arr directly, so each change to task_arr is followed by
 * notifyDataSetChanged on the UI thread. onDestroy undoes the binding, the listener and the
 * receiver.
 */
package com.dalviria.zaltavan.rautils.upload;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dalviria.zaltavan.rautils.R;
import com.dalviria.zaltavan.rautils.service.RAService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class UploadListActivity extends AppCompatActivity {
    private RAService.MyBinder binder;
    private Class mServiceCls;
    private ServiceConnection serviceConnection;
    RAUploadManager uploadManager;
    RAService uploadService;
    /**
     * Reversed copy of the manager's queue, so index 0 is the newest task; TaskAdapter takes its
     * count and rows from it. It is reassigned rather than edited in place, and it stays empty
     * until the service connects.
     */
    ArrayList<Bundle> task_arr = new ArrayList<>();
    ListView taskList;
    /**
     * True between onServiceConnected and onServiceDisconnected; the clear dialog checks it before
     * calling into the manager.
     */
    boolean serviceConnectionFlag;
    private Context mCtx = this;
    /**
     * Reacts only to the count-change action and ignores any other action. It is registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalviria.upload.count.change.notification")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataChanged();
                    }
                });
            }
        }
    };

    /**
     * Replaces task_arr with a reversed shallow copy of the manager's queue and redraws. It does
     * nothing while uploadManager is null (before the service connects) or before onCreate has set
     * taskList. The clone keeps the reverse from reordering the manager's own list: for a queue
     * [A, B, C], task_arr becomes [C, B, A] and the manager keeps [A, B, C].
     */
    public void notifyDataChanged() {
        if (uploadManager!=null&&taskList!=null){
            task_arr = uploadManager.get_arr_queue();
            task_arr =  (ArrayList<Bundle>)task_arr.clone();
            Collections.reverse(task_arr);
            ArrayAdapter adapter = (TaskAdapter) taskList.getAdapter();
            if (adapter!=null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Row layout, passed to TaskAdapter and inflated by dequeueCell.
     */
    private int mUploadCellResID = R.layout.ra_upload_cell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_list_activity);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.ra_upload_title));
        taskList = (ListView) findViewById(R.id.task_list);
        // The adapter starts with zero rows because task_arr is still empty; rows appear after the
        // service connects.
        taskList.setAdapter(new TaskAdapter(this, mUploadCellResID));

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                new StringBuilder("-------connected service  tid=").append(Thread.currentThread().getId()).toString();
                serviceConnectionFlag = true;
                binder = (RAService.MyBinder) service;
                uploadService = binder.getService();
                uploadManager = uploadService.getUploadManager();
                // Without a manager no listener is installed, and the list stays empty, since
                // notifyDataChanged also skips while uploadManager is null.
                if (uploadManager == null)
                    return;
                task_arr = (ArrayList<Bundle>) uploadManager.get_arr_queue().clone();
                // The list is reversed so the newest task appears first. The same order is kept in
                // updateList and notifyDataChanged.
                Collections.reverse(task_arr);
                // This one adapter instance is captured by both listener callbacks below.
                final TaskAdapter adapter = (TaskAdapter) taskList.getAdapter();
                adapter.notifyDataSetChanged();
                // Each callback posts its work to the UI thread, since the adapter and task_arr
                // are read there. updateCell only redraws: the shallow clone holds the same Bundle
                // objects as the manager's queue, so in-place changes to them show up.
                uploadManager.uiUpdateListener = new RAUploadManager.UIUpdateListener() {
                    @Override
                    public void updateCell(long taskId, Bundle result) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void updateList(final ArrayList<Bundle> newlist) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Cloning before reversing leaves the list handed in by the
                                // manager in its own order.
                                task_arr = (ArrayList<Bundle>) newlist.clone();
                                Collections.reverse(task_arr);
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                };

            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing the flag makes the clear dialog's OK do nothing until the service
                // reconnects.
                serviceConnectionFlag = false;
                uploadManager.uiUpdateListener = null;
            }
        };
        // The caller names its RAService subclass (with the upload flag 0x8) in the "service" extra.
        // Binding is skipped when no service class is set; the connection callbacks then never
        // run.
        mServiceCls = (Class) getIntent().getSerializableExtra("service");
        // BIND_AUTO_CREATE starts the service if it is not running. The receiver below is
        // registered whether or not binding happened.
        if (mServiceCls != null) bindService(new Intent(mCtx, mServiceCls), serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalviria.upload.count.change.notification");

        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts sent from this app.
        registerReceiver(uploadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Inflates a new row with taskList as parent for layout params but without attaching it; the
     * ListView adds the row itself.
     */
    public View dequeueCell()
    {
        return getLayoutInflater().inflate(mUploadCellResID, taskList, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ra_upload_list_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The service is only bound when a service class is set
        if (mServiceCls != null) unbindService(serviceConnection);
        // The manager outlives this screen, so it must not keep the screen's listener.
        if (uploadManager != null) uploadManager.uiUpdateListener = null;
        // Pairs with the registerReceiver call in onCreate; unregistering a receiver that was
        // never registered throws.
        unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id==android.R.id.home) {
            finish();
        } else if (id == R.id.clear_upload_list_btn) {
            // The check uses the local copy, so before the service connects this branch always
            // shows the empty warning.
            if (task_arr.size() == 0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.ra_title_warning));
                alertDialogBuilder.setMessage(getString(R.string.ra_upload_empty));
                alertDialogBuilder.setPositiveButton(getString(R.string.ra_btn_ok), null);
                alertDialogBuilder.show();
            } else {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getString(R.string.ra_clear_title));
                alertDialogBuilder.setMessage(getString(R.string.ra_clear_ask));

                alertDialogBuilder.setPositiveButton(getString(R.string.ra_btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // If the service disconnected while the dialog was open, OK does nothing.
                        // This handler does not refresh the list itself.
                        if (serviceConnectionFlag && uploadService != null) {
                            uploadManager.clearTask();
                        }
                    }
                });
                alertDialogBuilder.setNegativeButton(getString(R.string.ra_btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alertDialogBuilder.show();
            }
        }
        // True is returned for every item, so the event counts as handled even for ids not matched
        // above.
        return true;
    }

    /**
     * Ignores ArrayAdapter's own storage: the count and rows come from the activity's task_arr, so
     * the adapter must be notified whenever task_arr is reassigned.
     */
    class TaskAdapter extends ArrayAdapter {

        public TaskAdapter(@NonNull Context context, @LayoutRes int resource) {
            super(context, resource);
        }

        @Override
        public int getCount() {
            return task_arr.size();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when the ListView offers one.
            View cell = convertView != null ? convertView : dequeueCell();
            // Each task Bundle supplies "path" (only its file name is shown, and a missing path
            // shows an empty name), "progress" as a fraction scaled to percent (0.375 gives (int)
            // 37.5 = 37), and "msg".
            Bundle task = task_arr.get(position);
            ((TextView) cell.findViewById(R.id.ra_upload_cell_name)).setText(new File(task.getString("path", "")).getName());
            ((ProgressBar) cell.findViewById(R.id.ra_upload_cell_progress)).setProgress((int) (task.getDouble("progress") * 100));
            ((TextView) cell.findViewById(R.id.ra_upload_cell_msg)).setText(task.getString("msg"));
            return cell;
        }
    }
}
