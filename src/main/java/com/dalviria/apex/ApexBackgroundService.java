/*
 * A service that can be started but not bound: onBind returns null. It caches the application
 * instance in onCreate and logs an error if that instance is missing when started.
 */
package com.dalviria.apex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class ApexBackgroundService extends Service {

	ApexTrackingApplication app = null;
	@Override
	public IBinder onBind(Intent intent) {
			return null;
	}

	@Override
	public void onCreate() {
		app = ApexTrackingApplication.get_instance(); 
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
	
       if (app == null){
            Log.e("service start", "app is null");
       }
       super.onStart(intent, startId);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default onStartCommand calls the onStart override above, so the null check still
        // runs.
        return super.onStartCommand(intent, flags, startId);
    }
}
