/*
 * Writes the action of each broadcast it receives to a file through dbgUtil.fileLog and does
 * nothing else.
 */
package com.dalviria.zaltavan.rautils.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalviria.zaltavan.rautils.utils.dbgUtil;

public class RABroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        dbgUtil.fileLog(
                context,
                "RABroadcastReceiver: onReceive" + intent.getAction()
        );

    }
}
