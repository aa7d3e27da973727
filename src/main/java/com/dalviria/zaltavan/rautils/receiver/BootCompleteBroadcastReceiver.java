/*
 * Logs each broadcast it receives, to the debug log and to a file through dbgUtil. It passes the
 * full and the locked boot-completed actions to two abstract hooks; any other action is only
 * logged.
 */
package com.dalviria.zaltavan.rautils.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalviria.zaltavan.rautils.utils.dbgUtil;

public abstract class BootCompleteBroadcastReceiver extends BroadcastReceiver {

    protected abstract void OnBootComplete (Context context, Intent intent);
    protected abstract void OnLockedBootComplete (Context context, Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {

        dbgUtil.Logd("RAUtilsLibrary",
                "RAUtilsLibrary:: BootCompleteBroadcastReceiver:onReceive" + intent.getAction() + "packeg: " + context.getPackageName());
        dbgUtil.fileLog(context,
                "RAUtilsLibrary:: BootCompleteBroadcastReceiver:onReceive" + intent.getAction()
                        + "packeg: " + context.getPackageName()
        );

        // LOCKED_BOOT_COMPLETED arrives in direct-boot mode before the user unlocks, and
        // BOOT_COMPLETED after that; each is its own broadcast, so one call runs at most one hook.
        if (android.content.Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            OnBootComplete(context, intent);
        } else
        if (android.content.Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())) {
            OnLockedBootComplete(context, intent);
        }
    }
}
