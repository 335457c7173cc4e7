/*
 * Routes system broadcasts into the client's event handling. setup registers a new receiver at
 * runtime for low battery, system-dialog close and time change. onReceive first drops intents that
 * fail to serialize, then acts on each action. Boot completion resets monthly polling and may
 * start DmcService, a time change refreshes the update policy, and low battery and the home key
 * become EventManager events.
 */
package com.ixvano.android.osv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.controller.EventManager;

public class GenericBroadcastReceiver extends BroadcastReceiver {

    /**
     * Each call registers another instance with the given context, so calling this twice delivers
     * each broadcast twice.
     */
    public static void setup(Context context) {
        LogMgr.debug("called.", context);

        /* インテントに基づき、Receiverを起動する */
        IntentFilter filter = new IntentFilter();

        /* バッテリがローバッテリーになった時に呼び出されるイベントの受付 */
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        context.registerReceiver(new GenericBroadcastReceiver(), filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogMgr.debug("");

        /* 不正イベントが運び込まれた場合は何も行わない。 */
        try{
            // toUri serializes the intent with its extras; a RuntimeException there marks it as
            // malformed, and it is dropped before any extra is read.
            intent.toUri(0);
        } catch ( RuntimeException e) {
            LogMgr.warn("Illegal Intent Received");
            return;
        }

        String action = intent.getAction();
        LogMgr.debug("called. " + action);

        if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            //毎月のポーリング時刻を新しくセットする
            DmcController.getInstance().getUtils().acquirePrepareWakeLock(20000);
            TimeHelper timeHelper = new TimeHelper();
            timeHelper.setMonthlyPolling();
            bootCompleted(context);
        } else if(Intent.ACTION_TIME_CHANGED.equals(action)) {
            SystemUpdatePolicyManager.getInstance().refreshPolicyInfo();
        }else if (Intent.ACTION_BATTERY_LOW.equals(action)){
            EventManager.getInstance().eventHandler("battery_low");
        } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)){
            String reason = intent.getStringExtra("reason");
            LogMgr.debug("reason =", reason);
            // Only the homekey reason is handled; any other reason is logged and ignored. The
            // current screen id travels with the event under display_screen_main_activity.
            if ("homekey".equals(reason)) {
                DmcController.getInstance().getUtils().acquirePrepareWakeLock(20000);
                Bundle info = new Bundle();
                info.putSerializable("display_screen_main_activity",
                        EventManager.getInstance().getUIManager().getScreenId());
                EventManager.getInstance().eventHandler("homekey", info);
            }
        }
    }

    private void bootCompleted(Context context) {
        // The policy check runs before the start check, so it happens even when the client does
        // not start.
        SystemUpdatePolicyManager.getInstance().checkPolicyInfo();
        /* 設定情報に基づいてDMC起動可否を判断する */
        if (!DmcController.getInstance().getIpl().iplOnDMCInit()) {
            /* DMC起動条件を満たしていないため、DMC起動を行わない。*/
            return;
        }

        // The boot_complete event is sent before the service start is requested.
        EventManager.getInstance().eventHandler("boot_complete");

        /* サービスを開始する */
        Intent serviceIntent = new Intent(context, DmcService.class);
        context.startService(serviceIntent);
    }
}
