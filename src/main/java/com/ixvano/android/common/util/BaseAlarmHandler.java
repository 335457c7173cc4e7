/*
 * Schedules and cancels broadcast alarms through AlarmManager, one alarm per integer id.
 * createIntent builds an intent whose data URI encodes the id, and getPendingIntent wraps that
 * intent in a broadcast PendingIntent. Each setter first cancels any alarm already registered for
 * the id, so calling a setter twice replaces the alarm rather than adding a second one. The
 * relative setters count from the current time, and the Date setters roll a past time forward by
 * whole days. cancelAlarm looks up the existing PendingIntent without creating one.
 */
package com.ixvano.android.common.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Date;

/**
 * アラーム制御のユーティリティです。
 */
public class BaseAlarmHandler {

    // *****************************************************************
    // 定数定義
    // *****************************************************************

    /** アラームID IntentのEXTRAキー名 : {@value} */
    public static final String KEY_ALARM_ID = "alarm_id";

    // *****************************************************************
    // フィールド値
    // *****************************************************************

    /** コンテキスト */
    protected Context mContext;

    // *****************************************************************
    // コンストラクタ
    // *****************************************************************

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public BaseAlarmHandler(final Context context) {
        mContext = context;
    }

    // *****************************************************************
    // Function
    // *****************************************************************

    /**
     * AlarmManagerを取得する。
     *
     * @return AlarmManager
     * @see {@link AlarmManager}
     */
    protected AlarmManager getAlarmManager() {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * アラーム発火時に通知するIntentを作成します。
     *
     * @param alarmId アラームID
     * @return Intent
     */
    protected Intent createIntent(int alarmId) {
        Intent intent = new Intent();
        intent.putExtra(KEY_ALARM_ID, alarmId);
        // PendingIntent matching ignores extras, and the request code is always 0, so the data URI
        // is what keeps ids apart. For example, id 255 gets path "ff" and id 256 gets path "100",
        // which gives two separate PendingIntents. The extra carries the id to the receiver.
        intent.setData(new Uri.Builder().scheme(LogMgr.TAG).appendPath(Integer.toHexString(alarmId)).build());
        return intent;
    }

    /**
     * アラーム発火時に通知するPendingIntentを取得します。
     *
     * @param alarmId アラームID
     * @param isCreate trueの場合取得できない場合は生成
     * @return PendingIntent。isCreateがfalseで取得できない場合はnull
     */
    protected PendingIntent getPendingIntent(int alarmId, boolean isCreate) {
        Intent intent = createIntent(alarmId);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent and refreshes its extras.
        // FLAG_NO_CREATE returns null when none exists instead of creating one. FLAG_IMMUTABLE is
        // required from Android 12 on; the alarm's intent is complete when it is created.
        return PendingIntent.getBroadcast(mContext, 0, intent,
                (isCreate ? PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_NO_CREATE) | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 繰り返すアラームを設定します。
     *
     * @param alarmId アラームID
     * @param initialSec 初回アラーム発火までの秒数
     * @param intervalSec 繰り返す秒数(0以下はexactの指定)
     * @return 初回アラーム発火のシステム時刻(msec)
     */
    public long setAlarm(int alarmId, int initialSec, int intervalSec) {
        LogMgr.debug("called.", alarmId, initialSec, intervalSec);
        AlarmManager alarmMgr = getAlarmManager();
        // Creating the PendingIntent if it is absent means the cancel and the schedule below act
        // on the same object, whether or not an alarm existed.
        PendingIntent pi = getPendingIntent(alarmId, true);
        alarmMgr.cancel(pi);
        // The 1000L forces long arithmetic. With initialSec 60, the first firing falls one minute
        // after now.
        long alarmAtTime = initialSec * 1000L + System.currentTimeMillis();
        // An interval of zero or less means a single exact firing. An interval of 300 repeats
        // every five minutes after the first firing.
        if (intervalSec > 0) {
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmAtTime, 1000L * intervalSec, pi);
        } else {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarmAtTime, pi);
        }
        LogMgr.info(String.format("alarm: 0x%x set, initial: %d, interval: %d, at: %s", alarmId,
                initialSec, intervalSec, new Date(alarmAtTime)));
        return alarmAtTime;
    }

    /**
     * 繰り返すアラームを設定します。
     *
     * @param alarmId アラームID
     * @param alarmTime 初回アラーム発火時刻
     * @param intervalSec 繰り返す秒数
     * @return 初回アラーム発火のシステム時刻(msec)
     */
    public long setAlarm(int alarmId, Date alarmTime, int intervalSec) {
        LogMgr.debug("called.", alarmId, alarmTime, intervalSec);
        AlarmManager alarmMgr = getAlarmManager();
        PendingIntent pi = getPendingIntent(alarmId, true);
        alarmMgr.cancel(pi);
        long alarmAtTime = alarmTime.getTime();
        long now = System.currentTimeMillis() + 1000L;
        // Rolls a past time forward one day at a time until it is more than a second ahead,
        // keeping the time of day. For example, 09:00 two days ago with now at 10:00 gains three
        // days and lands on 09:00 tomorrow.
        while (alarmAtTime <= now) {
            // 現在時刻以前の時刻を指定された場合は、１日後に設定。
            alarmAtTime += 24 * 60 * 60 * 1000L;
            LogMgr.debug("alarmAtTime = ", alarmAtTime);
        }
        if (intervalSec > 0) {
            alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, alarmAtTime, 1000L * intervalSec, pi);
        } else {
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, alarmAtTime, pi);
        }
        LogMgr.info(String.format("alarm: 0x%x set, at: %s, interval: %d", alarmId, new Date(alarmAtTime),
                intervalSec));
        return alarmAtTime;
    }

    /**
     * １回のみのアラームを設定します。
     *
     * @param alarmId アラームID
     * @param initialSec 秒数
     * @return 初回アラーム発火のシステム時刻(msec)
     */
    public long setExactAlarm(int alarmId, int initialSec) {
        LogMgr.debug("called.", alarmId, initialSec);
        AlarmManager alarmMgr = getAlarmManager();
        PendingIntent pi = getPendingIntent(alarmId, true);
        alarmMgr.cancel(pi);
        long alarmAtTime = System.currentTimeMillis() + initialSec * 1000L;
        // Unlike the setExact call in setAlarm, this variant may also fire while the device is in
        // idle mode.
        alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmAtTime, pi);
        LogMgr.info(String.format("alarm: 0x%x set, at: %s", alarmId, new Date(alarmAtTime)));
        return alarmAtTime;
    }

    /**
     * １回のみのアラームを設定します。
     *
     * @param alarmId アラームID
     * @param alarmTime アラーム発火時刻
     * @return 初回アラーム発火のシステム時刻(msec)
     */
    public long setExactAlarm(int alarmId, Date alarmTime) {
        LogMgr.debug("called.", alarmId, alarmTime);
        AlarmManager alarmMgr = getAlarmManager();
        PendingIntent pi = getPendingIntent(alarmId, true);
        alarmMgr.cancel(pi);
        long alarmAtTime = alarmTime.getTime(); 
        long now = System.currentTimeMillis() + 1000L;
        while (alarmAtTime <= now) {
            // 現在時刻以前の時刻を指定された場合は、１日後に設定。
            alarmAtTime += 24 * 60 * 60 * 1000L;
            LogMgr.debug("alarmAtTime = ", alarmAtTime );
        }
        alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmAtTime, pi);
        LogMgr.info(String.format("alarm: 0x%x set, at: %s", alarmId, new Date(alarmAtTime)));
        return alarmAtTime;
    }

    /**
     * アラームを停止する。
     *
     * @param alarmId アラームID
     */
    public void cancelAlarm(int alarmId) {
        AlarmManager alarmMgr = getAlarmManager();
        // With isCreate false, no PendingIntent is made. Cancelling an id that was never scheduled
        // does nothing and logs nothing.
        PendingIntent pendingIntent = getPendingIntent(alarmId, false);
        if (pendingIntent != null) {
            alarmMgr.cancel(pendingIntent);
            // The PendingIntent itself is cancelled as well as the alarm, so a later
            // FLAG_NO_CREATE lookup for this id returns null.
            pendingIntent.cancel();
            LogMgr.info(String.format("alarm: 0x%x canceled", alarmId));
        }
    }
}
