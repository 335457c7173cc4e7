/*
 * Schedules exact alarms through BaseAlarmHandler, records each timer's due time in Settings, and
 * receives fired alarms. setExactTimer and cancelTimer both end in storeTime, which maps timer ids
 * to Settings fields. AlarmReceiver takes a wake lock, then routes policy timer ids to
 * SystemUpdatePolicyManager and all other ids to EventManager.
 */
package com.ixvano.android.osv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvano.android.common.util.BaseAlarmHandler;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.setting.Settings;

import java.util.Date;

/**
 * タイマー制御。アラームを設定し、タイマーの時刻を設定情報に保存する。
 * 発火したアラームは {@link AlarmReceiver} が EventManager に渡す。
 */
public class AlarmHandler extends BaseAlarmHandler {

    public AlarmHandler(Context context) {
        super(context);
    }

    /**
     * アラーム発火時のIntentを本アプリのレシーバ宛てにする。
     */
    @Override
    protected Intent createIntent(int alarmId) {
        // setClass makes the intent explicit, so the alarm is delivered only to AlarmReceiver.
        return super.createIntent(alarmId).setClass(mContext, AlarmReceiver.class);
    }

    /**
     * 指定時刻のタイマーを設定する(過去の時刻は翌日以降になる)。
     * @param id タイマーID
     * @param date 時刻
     */
    public void setExactTimer(int id, Date date) {
        // Stores whatever time setExactAlarm returns for the scheduled alarm.
        storeTime(id, setExactAlarm(id, date));
    }

    /**
     * 指定秒数後のタイマーを設定する。
     * @param id タイマーID
     * @param seconds 秒数
     */
    public void setExactTimer(int id, int seconds) {
        storeTime(id, setExactAlarm(id, seconds));
    }

    /**
     * タイマーを停止し、保存した時刻を消す。
     * @param id タイマーID
     */
    public void cancelTimer(int id) {
        cancelAlarm(id);
        // Cancels first, then resets the stored time, so a stored time does not outlast the
        // cancelled alarm.
        storeTime(id, TimeHelper.DEFAULT_TIMER_VALUE);
    }

    /** 時刻を持つタイマーの時刻を設定情報に保存する。 */
    private void storeTime(int id, long time) {
        Settings settings = Settings.getInstance();
        // Only these ids have a Settings field; any other id is scheduled or cancelled but its
        // time is not recorded.
        switch (id) {
            case 100:
                settings.setResumePollingTime(time);
                break;
            case 104:
                settings.setDownloadTime(time);
                break;
            case 105:
                settings.setWindowedInstallTime(time);
                break;
            case 106:
                settings.setInstallStartTime(time);
                break;
            case 114:
                settings.setResumeTime(time);
                break;
            case 122:
                settings.setFreezeStartTime(time);
                break;
            case 123:
                settings.setFreezeEndTime(time);
                break;
            default:
                break;
        }
    }

    /**
     * 発火したアラームを EventManager.timerEventHandler に渡すレシーバ。
     * ポリシーのタイマー(120, 122, 123)はポリシーを読み直す。
     */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 when the extra is missing, and that value then goes to timerEventHandler.
            int id = intent.getIntExtra(KEY_ALARM_ID, -1);
            LogMgr.debug("alarm received.", id);
            // The wake lock is taken before either branch runs, with a timeout argument of 20 *
            // 1000.
            DmcController.getInstance().getUtils().acquirePrepareWakeLock(20 * 1000);
            // 120 has no stored time, while 122 and 123 also keep theirs in Settings; none of the
            // three reaches timerEventHandler.
            if (id == 120 || id == 122 || id == 123) {
                SystemUpdatePolicyManager.getInstance().refreshPolicyInfo();
            } else {
                EventManager.getInstance().timerEventHandler(id);
            }
        }
    }
}
