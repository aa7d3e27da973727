/*
 * Base class for alarm receivers. After either boot broadcast it sends an explicit init-alarm
 * broadcast to its own concrete subclass, then sends the three custom actions to abstract hooks.
 * The superclass's boot handling runs first in onReceive, so a boot action reaches only the boot
 * hooks. A subclass has to be registered for these actions to get them.
 */
package com.dalviria.zaltavan.rautils.receiver;

import android.content.Context;
import android.content.Intent;

import com.dalviria.zaltavan.rautils.utils.dbgUtil;

public abstract class AlarmReceiver extends BootCompleteBroadcastReceiver {

    /**
     * These strings tie the broadcasts sent here and elsewhere to the dispatch in onReceive.
     */
    final public static String ZALTAVAN_INIT_ALARM_ACTION = "ZALTAVAN.BROADCAST.ACTION_ZALTAVAN_INIT_ALARM";
    final public static String ZALTAVAN_ALARM_ACTION = "ZALTAVAN.BROADCAST.ACTION_ZALTAVAN_ALARM";
    final public static String PUSHNOTIFICATION_DISABLE_CHECK_ACTION = "ZALTAVAN.BROADCAST.ACTION_PUSHNOTIFICATION_DISABLE_CHECK";

    protected abstract void InitAlarm(Context context, Intent intent);
    protected abstract void AlarmProc(Context context, Intent intent);
    protected abstract void CancelAlarm (Context context, Intent intent);

    @Override
    protected void OnBootComplete(Context context, Intent intent) {

        Intent sendIntent = new Intent(ZALTAVAN_INIT_ALARM_ACTION);
        // The target is the subclass that received boot, the component the app registers.
        sendIntent.setClass(context, getClass());
        context.sendBroadcast(sendIntent);
    }

    @Override
    protected void OnLockedBootComplete(Context context, Intent intent) {

        // The direct-boot case re-sends the same init action, so on a device that delivers both
        // boot broadcasts, InitAlarm runs once for each.
        Intent initAlarmIntent = new Intent(ZALTAVAN_INIT_ALARM_ACTION);
        initAlarmIntent.setClass(context, getClass());
        context.sendBroadcast(initAlarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass handles the boot actions first; each action below then leads to at most
        // one hook.
        super.onReceive(context, intent);

        String action = intent.getAction();
        dbgUtil.Loge("AlarmReceiver", "onReceive: " + action);

        if (ZALTAVAN_INIT_ALARM_ACTION.equals(intent.getAction())) {
            InitAlarm(context, intent);
        } else if (ZALTAVAN_ALARM_ACTION.equals(intent.getAction())) {
            AlarmProc(context, intent);
        } else if (PUSHNOTIFICATION_DISABLE_CHECK_ACTION.equals(action)){
            CancelAlarm(context, intent);
        }
    }
}
