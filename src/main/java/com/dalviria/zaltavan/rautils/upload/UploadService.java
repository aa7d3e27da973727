/*
 * Background service that holds an RAUploadManager and drives it from broadcasts. onCreate takes
 * the manager and installs a crash handler whose hook writes the crash to the file log and saves
 * the task queue. It then registers one receiver for queue, task and connectivity actions. The
 * receiver adds tasks from the "tasks" extra and stops all tasks on the save action. On a
 * connectivity change, it also stops them when the wifi_only preference is set and the active
 * network is neither Wi-Fi nor Ethernet. onDestroy saves tasks and unregisters the receiver.
 */
package com.dalviria.zaltavan.rautils.upload;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dalviria.zaltavan.rautils.utils.CrashHandler;
import com.dalviria.zaltavan.rautils.utils.dbgUtil;

import java.util.ArrayList;

@Deprecated
public class UploadService extends Service {

    /**
     * Assigned in onCreate before the receiver is registered, so the receiver finds it set.
     */
    public RAUploadManager uploadManager;

    public UploadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new MyBinder();
    }

    /**
     * Has no methods; onBind returns a new instance for each bind.
     */
    public class MyBinder extends Binder{

    }

    @Override
    public void onCreate() {
        // The application context is only available once the service is attached
        uploadManager = RAUploadManager.sharedManager(getApplicationContext());
        CrashHandler.getSharedInstance().init(getApplicationContext());
        // The preserver is set after init; saveUserInformation writes the queue out when the crash
        // handler calls this hook, if a manager exists.
        CrashHandler.getSharedInstance().preserver = new CrashHandler.InfoPreserver() {
            @Override
            public void handleCrashInfo(String deviceInfo, String crashInfo) {
                dbgUtil.fileLog(getApplicationContext(),"============================ app crash ============================");
                dbgUtil.fileLog(getApplicationContext(),"DEVICE");
                dbgUtil.fileLog(getApplicationContext(),deviceInfo);
                dbgUtil.fileLog(getApplicationContext(),"EXCEPTION");
                dbgUtil.fileLog(getApplicationContext(),crashInfo);
                dbgUtil.fileLog(getApplicationContext(),"=============================== end ===============================");
            }

            @Override
            public void saveUserInformation() {
                if (uploadManager!=null){
                    uploadManager.saveTasks();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("ZALTAVAN.POP.MODIFY_QUEUE");
        filter.addAction("ZALTAVAN.POP.RESET_LOCATION");
        filter.addAction("ZALTAVAN.POP.QUERY_UPLOAD_STATE");
        filter.addAction("ZALTAVAN.RAImage.ADD_TASK");
        filter.addAction("ZALTAVAN.RAImage.SAVE_TASK");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("ZALTAVAN.POP.RETRY_UPLOAD");
        registerReceiver(uploadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        super.onCreate();
    }

    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the add, save and connectivity actions are acted on; the other actions in the
            // filter fall through with no effect.
            if ("ZALTAVAN.RAImage.ADD_TASK".equals(action)){
                ArrayList<Bundle> tasks = intent.getParcelableArrayListExtra("tasks");
                uploadManager.addTasks(tasks);
            }
            else if ("ZALTAVAN.RAImage.SAVE_TASK".equals(action)){
                uploadManager.stopAllTasks();
            }
            else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetInfo = manager.getActiveNetworkInfo();
                // With no active network, or one that is not yet connected, the tasks keep
                // running.
                if (activeNetInfo == null) {
                    dbgUtil.Logd("Current Network info","can not get Active NetworkInfo!");
                    return;
                }
                NetworkInfo.State state = activeNetInfo.getState();
                if (state != NetworkInfo.State.CONNECTED) {
                    dbgUtil.Logd("Current Network info","not Connected!" + "State=" + state);
                    return;
                }
                int type = activeNetInfo.getType();
                SharedPreferences pre = UploadService.this.getApplication().getSharedPreferences("UploadManager", MODE_PRIVATE);
                // wifi_only defaults to false. With it set, TYPE_MOBILE stops every task, while
                // TYPE_WIFI or TYPE_ETHERNET leave them running.
                boolean wifiOnlyPref = pre.getBoolean("wifi_only", false);
                if (wifiOnlyPref && ConnectivityManager.TYPE_WIFI!=type && ConnectivityManager.TYPE_ETHERNET!=type){
                    uploadManager.stopAllTasks();
                }

            }
        }
    };

    @Override
    public void onDestroy() {
        Log.e("_SERVICE", "onDestroy: ");
        // The queue is saved before the receiver goes away, so tasks persist past the service's
        // end.
        uploadManager.saveTasks();
        unregisterReceiver(uploadReceiver);
    }
}
