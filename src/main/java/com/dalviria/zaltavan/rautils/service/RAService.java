/*
 * Abstract base for the app's background service. onCreate first calls the subclass's Setup(), so
 * service_flag and url_checknotification must be set there before they are read. Each flag bit
 * then adds broadcast actions to one filter. A single receiver registered with that filter passes
 * upload task batches and connectivity changes to the upload manager. On Android O and later the
 * service also posts a notification and runs in the foreground. Binding returns MyBinder, which
 * exposes this instance, and onDestroy unregisters the receiver that onCreate registered.
 */
package com.dalviria.zaltavan.rautils.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.dalviria.zaltavan.rautils.R;
import com.dalviria.zaltavan.rautils.receiver.RABroadcastReceiver;
import com.dalviria.zaltavan.rautils.upload.RAUploadManager;
import com.dalviria.zaltavan.rautils.utils.dbgUtil;

import java.util.ArrayList;

abstract public class RAService extends Service {

    /**
     * Small icon for the foreground notification; since it is a public static, it must be replaced
     * before the service is created for the change to show.
     */
    public static int FOREGROUND_ICON = R.drawable.ic_launcher_foreground;

    /**
     * Bit set filled by Setup: 2 location, 4 notification check, 8 upload, 0x10 network. For
     * example 8 | 0x10 = 24 creates the upload manager and listens for both task batches and
     * connectivity changes.
     */
    protected int service_flag = 0;

    private IntentFilter msgFilter = new IntentFilter();

    /**
     * Returns null unless Setup set bit 8, because only onCreate assigns the manager and only
     * under that bit.
     */
    public RAUploadManager getUploadManager() {
        return uploadManager;
    }

    private RAUploadManager uploadManager = null;
    /**
     * Expected from Setup when bit 4 is set; if it is empty, onCreate only logs an error and
     * carries on.
     */
    protected String url_checknotification = null;

    private ServiceNetworkReachabilityCallback reachabilityCallback;
    public interface ServiceNetworkReachabilityCallback {
    }

    /**
     * One receiver serves every action in msgFilter, but only the upload task action and the
     * connectivity action have a branch here; the other registered actions pass through untouched.
     */
    private BroadcastReceiver uploadReceiver = new RABroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            dbgUtil.fileLog(context,RAService.class.getSimpleName() + "   RABroadcastReceiver: onReceive "+" " + action);

            // This action is added to the filter only under bit 8, the same case in which
            // uploadManager is assigned, so a manager exists when it arrives.
            if ("ZALTAVAN.BROADCAST.ACTION_UPLOAD_ADD_TASK".equals(action)) {
                ArrayList extra = intent
                        .getParcelableArrayListExtra("tasks");
                uploadManager.addTasks(extra);
            }else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                 ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                 // Null when no network is active; that null is still passed on to the upload
                 // manager as the new state.
                 NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();
                  if (mNetworkInfo == null){
                      dbgUtil.Logd("Current Network info","can not get Active NetworkInfo!");
                  }

                  // There is no manager when only bit 4 or 0x10 asked for connectivity events.
                  if(uploadManager != null) {
                      uploadManager.networkStateChanged(mNetworkInfo);
                  }

                  if(reachabilityCallback != null ) {
                      //Service need to update activity
                  }
            }
        }
    };

    /**
     * Subclasses set the flags and URL here, because the rest of onCreate reads them right after
     * this call.
     */
    abstract protected void Setup();

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }

    /**
     * Local binder: a client in the same process casts the IBinder from onBind and calls
     * getService to reach this service directly.
     */
    public class MyBinder extends Binder {
        public RAService getService() {
            return RAService.this;
        }
    }

    public void onCreate() {
        Setup();
        // upload service flag
        if( (service_flag & 8) == 8 ) {
            uploadManager = RAUploadManager.sharedManager(getApplicationContext());
            msgFilter.addAction("ZALTAVAN.BROADCAST.ACTION_UPLOAD_ADD_TASK");
        }

        // location service flag
        if( (service_flag & 2) == 2 ) {
            msgFilter.addAction("ZALTAVAN.BROADCAST.ACTION_LOCATION_ENABLE_TRACING");
            msgFilter.addAction("ZALTAVAN.BROADCAST.ACTION_LOCATION_DISABLE_TRACING");
            msgFilter.addAction("ZALTAVAN.BROADCAST.ACTION_LOCATION_REQUEST_LOCATION");

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {

                // Permission is not granted
            }
        }

        // notification service flag
        if( (service_flag & 4) == 4 ) {
            if(TextUtils.isEmpty(url_checknotification)) {
                Log.e(RAService.class.getSimpleName(), "onCreate: setup FLAG_SERVICE_NOTIFICATION without url_checknotification");
            }

            msgFilter.addAction("ZALTAVAN.BROADCAST.ACTION_PUSHNOTIFICATION_CHECK");

            //should combine with FLAG_SERVICE_NETWORK
            msgFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        }

        // network service flag
        if( (service_flag & 0x10) == 0x10 ) {
            // Bits 4 and 0x10 both add the connectivity action, so either one alone makes the
            // receiver see network changes.
            msgFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        }

        //register bradcast receiver
        registerReceiver(uploadReceiver, msgFilter, Context.RECEIVER_NOT_EXPORTED);

        // The receiver is registered by now; as RECEIVER_NOT_EXPORTED it gets this app's own
        // broadcasts and system ones, but none from other apps.
        super.onCreate();

        //for higher sdk version "oreo", start a nofication to kick off foreground service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "Service Start";
            android.app.NotificationChannel notificationChannel =
                    new NotificationChannel(channelId,"Service Start",NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notiManager =
                    (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            notiManager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
            builder.setContentText("SERVICE IS RUNNING");
            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setSmallIcon(FOREGROUND_ICON);
            builder.setPriority(1000);

            int SERVICE_NOTIFICAION_ID = 101;
            // Id 101 is fixed, so each start reuses the same notification instead of adding
            // another.
            startForeground(SERVICE_NOTIFICAION_ID, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        Log.e("_SERVICE", "onDestroy: ");

        // Pairs with the registration in onCreate and must run before the service goes away.
        unregisterReceiver(uploadReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
