/*
 * A service with no behaviour of its own; it refuses binding by returning null from onBind.
 */
package com.dalviria.apex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ApexPushService extends Service {

    public ApexPushService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
