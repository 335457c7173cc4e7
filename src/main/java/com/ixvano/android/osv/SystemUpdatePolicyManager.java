/*
 * Tracks the device's system update policy, as read from the device policy manager, in a single
 * shared instance and mirrors it into Settings. setup loads the saved value and registers a
 * receiver. When the policy-changed broadcast arrives, updatePolicyInfo reads the platform policy,
 * restarts a 30-day deadline, applies freeze periods and persists the current and previous values;
 * the receiver then notifies EventManager only if those two differ. refreshPolicyInfo polls the
 * same way without restarting the deadline, and drops a time-limited policy to NONE once the
 * stored deadline has passed. Polling, limit and freeze timers are scheduled through TimeHelper,
 * and setup must run before the other methods because they use its context.
 */
package com.ixvano.android.osv;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.app.admin.FreezePeriod;
import android.app.admin.SystemUpdatePolicy;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixvano.android.common.util.DebugKit;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.common.util.UiThreadHandler;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.setting.Settings;

import java.time.MonthDay;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@TargetApi(23)
public class SystemUpdatePolicyManager {

    /**
     * 0 is this class's own marker for "no policy"; the other three reuse the platform types, so a
     * value from SystemUpdatePolicy.getPolicyType can be compared against them directly.
     */
    public static final int SYSTEM_UPDATE_POLICY_NONE = 0;
    public static final int SYSTEM_UPDATE_POLICY_AUTOMATIC = SystemUpdatePolicy.TYPE_INSTALL_AUTOMATIC;
    public static final int SYSTEM_UPDATE_POLICY_WINDOWED = SystemUpdatePolicy.TYPE_INSTALL_WINDOWED;
    public static final int SYSTEM_UPDATE_POLICY_POSTPONE = SystemUpdatePolicy.TYPE_POSTPONE;

    /**
     * Length in days of the deadline given to a WINDOWED or POSTPONE policy, always added to the
     * current time with Calendar.DATE.
     */
    private static final int MONTH_DAYS = 30;

    /**
     * Created eagerly when the class loads, but setup must still be called before any method that
     * reads mContext or debug.
     */
    private static SystemUpdatePolicyManager sInstance = new SystemUpdatePolicyManager();

    private DebugKit debug = null;
    private Context mContext;

    /**
     * -1 means no install window is known; otherwise these hold the minutes from midnight reported
     * by the platform policy.
     */
    private int mMaintenanceStart = -1;
    private int mMaintenanceEnd = -1;

    /**
     * In-memory current policy; the update and refresh paths may replace the platform type with
     * POSTPONE during a freeze period, or with NONE after the deadline, before writing it to
     * Settings.
     */
    private int mValue = 0;

    /**
     * SystemPolicyManagerのセットアップ
     * @param context
     */
    public void setup(final Context context) {

        LogMgr.debug("called.", context);

        mContext = context;

        // 保存済みのポリシー値を読み込む
        mValue = Settings.getInstance().getSystemUpdatePolicyValue();

        // Only the policy-changed action is added here, so this receiver's other cases are reached
        // only if the action arrives through another registration.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED);
        context.registerReceiver(new SystemPolicyEventReceiver(), filter);

        // The files directory is where refreshPolicyInfo looks for its "skip_refresh" marker while
        // debug logging is enabled.
        debug = new DebugKit(mContext.getFilesDir().getPath());
    }

    /**
     * SystemUpdatePolicyManagerのインスタンスを取得する
     * @return
     */
    public static SystemUpdatePolicyManager getInstance() {
        return sInstance;
    }

    /**
     * システムアップデートメンテナンスウインドウの開始時刻を取得する
     * @return 0:00からの分数
     */
    public int getMaintenanceStart() {
        return mMaintenanceStart;
    }

    /**
     * システムアップデートメンテナンスウインドウの開始時刻を設定する
     * @param maintenanceStart 0:00からの分数
     */
    public void setMaintenanceStart(int maintenanceStart) {
        mMaintenanceStart = maintenanceStart;
    }

    /**
     * システムアップデートメンテナンスウインドウの終了時刻を取得する
     * @return 0:00からの分数
     */
    public int getMaintenanceEnd() {
        return mMaintenanceEnd;
    }

    /**
     * システムアップデートメンテナンスウインドウの終了時刻を設定する
     * @param maintenanceEnd 0:00からの分数
     */
    public void setMaintenanceEnd(int maintenanceEnd) {
        mMaintenanceEnd = maintenanceEnd;
    }


    /**
     * アップデートポリシーの値をgetする
     *
     * @return
     */
    public int getSystemUpdatePolicyValue() {
        return mValue;
    }

    /**
     * アップデートポリシーの値をsetする
     *
     * @param value
     */
    public void setSystemUpdatePolicyValue(int value) {
        mValue = value;
    }

    /**
     * Pendingのポリシーをgetする。
     *
     * @return
     */
    public int getPendingPolicy() {
        LogMgr.debug("called.");
        // While Settings flags a pending change, the stored pending policy wins over the in-memory
        // value.
        boolean isPending = Settings.getInstance().isSystemUpdatePolicyChanged();
        LogMgr.debug("isPending = " + isPending);
        return isPending ? Settings.getInstance().getPendingSystemUpdatePolicy() : getSystemUpdatePolicyValue();
    }

    /**
     * MDMポリシー情報update
     * キーポイント/注意点：
     * getSystemUpdatePolicy()はMDMでポリシー情報を設定しない限りnullを返す事に注意。
     */
    @TargetApi(23)
    public void updatePolicyInfo() {
        LogMgr.debug("called.");
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager)mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final SystemUpdatePolicy policy = devicePolicyManager.getSystemUpdatePolicy();

        // Cancelling first stores -1 and stops the old limit timer; updateLimit then stores now
        // plus 30 days, so every MDM change restarts the deadline, even when the new policy is
        // NONE.
        cancelPolicyLimitTimer();
        updateLimit();
        Calendar calendar = Calendar.getInstance();
        LogMgr.debug("now", calendar.getTime());
        TimeHelper timeHelper = new TimeHelper();

        /**
         * policyがnullの場合、SYSTEM_UPDATE_POLICY_NONE(0)扱いとする
         */
        if (policy == null) {
            // No MDM policy: clear the window and both freeze timers, and skip the freeze-period
            // check entirely.
            LogMgr.debug("set policy.", getPolicyString(SYSTEM_UPDATE_POLICY_NONE));
            setSystemUpdatePolicyValue(SYSTEM_UPDATE_POLICY_NONE);
            setMaintenanceStart(-1);
            setMaintenanceEnd(-1);
            timeHelper.cancelFreezeStartTimer();
            timeHelper.cancelFreezeEndTimer();

        } else {
            int policyValue = policy.getPolicyType();
            LogMgr.debug("set policy.", getPolicyString(policyValue));
            setSystemUpdatePolicyValue(policyValue);

            // A freeze period overrides the stored value with POSTPONE, but the switch below still
            // uses the MDM type; for example, AUTOMATIC inside a freeze period is stored as
            // POSTPONE and gets no limit timer.
            if (checkWithinFreezePeriodAndSetTimer()) {
                setSystemUpdatePolicyValue(SYSTEM_UPDATE_POLICY_POSTPONE);
            }

            switch (policyValue) {
                case SYSTEM_UPDATE_POLICY_NONE:
                    break;
                case SYSTEM_UPDATE_POLICY_AUTOMATIC:
                    break;
                case SYSTEM_UPDATE_POLICY_POSTPONE:
                    // The limit timer fires at now plus 30 days, the same instant updateLimit just
                    // stored, e.g. a change on March 1 fires on March 31.
                    calendar.add(Calendar.DATE, MONTH_DAYS);
                    LogMgr.debug("after 30days", calendar.getTime());
                    timeHelper.setPolicyLimitTimer(calendar.getTime());
                    break;
                case SYSTEM_UPDATE_POLICY_WINDOWED:
                    calendar.add(Calendar.DATE, MONTH_DAYS);
                    LogMgr.debug("after 30days", calendar.getTime());
                    timeHelper.setPolicyLimitTimer(calendar.getTime());
                    break;
            }

            setMaintenanceStart(policy.getInstallWindowStart());
            setMaintenanceEnd(policy.getInstallWindowEnd());
        }

        // Settings still holds the old value at this point, so it becomes "previous" before being
        // overwritten; checkSystemUpdatePolicyChanged relies on this order.
        Settings.getInstance().setPreviousSystemUpdatePolicy(Settings.getInstance().getSystemUpdatePolicyValue());
        Settings.getInstance().setSystemUpdatePolicy(getSystemUpdatePolicyValue());
    }

    /**
     * アップデートポリシーごとにタイマー設定
     *
     */
    @TargetApi(23)
    public void setSystemUpdatePolicyTimer() {
        LogMgr.debug("called.");
        // Switches on the in-memory value; a value outside the four constants leaves every timer
        // untouched.
        final int policy = getSystemUpdatePolicyValue();
        LogMgr.debug("now policy.", policy);
        TimeHelper timeHelper = new TimeHelper();

        switch (policy) {
            case SYSTEM_UPDATE_POLICY_NONE:
                timeHelper.cancelDailyPollingTimer();
                timeHelper.cancelWindowedTimer();
                break;
            case SYSTEM_UPDATE_POLICY_AUTOMATIC:
                timeHelper.setDailyPollingTimer();
                timeHelper.cancelWindowedTimer();
                break;
            case SYSTEM_UPDATE_POLICY_POSTPONE:
                timeHelper.cancelDailyPollingTimer();
                timeHelper.deleteAllTimer();
                break;
            // WINDOWED starts daily polling but, unlike AUTOMATIC, leaves the windowed timer as it
            // is.
            case SYSTEM_UPDATE_POLICY_WINDOWED:
                timeHelper.setDailyPollingTimer();
                break;
		}

	}

    /**
     * ポリシーを見て変更があれば通知する
     */
    public void refreshPolicyInfo() {
        // Defaults to sending the change event.
        refreshPolicyInfo(true);
    }

    /**
     * ポリシーを見て変更があれば設定しておく。
     */
    @TargetApi(23)
    public void refreshPolicyInfo(boolean isSendEvent) {
        LogMgr.debug("called.");

        // With debug logging on, a "skip_refresh" file in the files directory stops the refresh
        // before the platform is queried.
        if (LogMgr.isDebugEnabled() && debug.exists("skip_refresh")) {
            LogMgr.debug("skip_refresh has been found");
            return;
        }

        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager)mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final SystemUpdatePolicy policy = devicePolicyManager.getSystemUpdatePolicy();

        // The persisted value from the last update or refresh is what a change is measured
        // against.
        int previous = Settings.getInstance().getSystemUpdatePolicyValue();
        /**
         * policyがnullの場合、SYSTEM_UPDATE_POLICY_NONE(0)扱いとする
         */
        if (policy == null) {
            setSystemUpdatePolicyValue(SYSTEM_UPDATE_POLICY_NONE);
            Settings.getInstance().setSystemUpdatePolicy(SYSTEM_UPDATE_POLICY_NONE);
            Settings.getInstance().setPreviousSystemUpdatePolicy(previous);
        } else {
            LogMgr.debug("setting prev-[previous , policy]:", previous, policy.getPolicyType());

            int policyValue = policy.getPolicyType();
            // checkLimit can turn WINDOWED or POSTPONE into NONE if the stored deadline has
            // passed; NONE and AUTOMATIC pass through unchanged.
            setSystemUpdatePolicyValue(checkLimit(previous, policyValue));
            Settings.getInstance().setPreviousSystemUpdatePolicy(previous);
            Settings.getInstance().setSystemUpdatePolicy(getSystemUpdatePolicyValue());

            LogMgr.debug("setting after-[previous , policy]:", previous, getSystemUpdatePolicyValue());

            setMaintenanceStart(policy.getInstallWindowStart());
            setMaintenanceEnd(policy.getInstallWindowEnd());
        }

        // Runs for both branches; with no policy it returns false without touching the freeze
        // timers, and otherwise it schedules the next freeze start or end.
        boolean isWithinFreezePeriod = checkWithinFreezePeriodAndSetTimer();

        if (isWithinFreezePeriod) {
            setSystemUpdatePolicyValue(SYSTEM_UPDATE_POLICY_POSTPONE);
            Settings.getInstance().setSystemUpdatePolicy(SYSTEM_UPDATE_POLICY_POSTPONE);
        }

        // Reads back from Settings, so the comparison sees the final value after the freeze-period
        // override.
        final int nowPolicy = Settings.getInstance().getSystemUpdatePolicyValue();

        // For example, stored WINDOWED whose deadline has passed becomes NONE here, and the event
        // is posted 100 ms later on the UI thread.
        if ((previous != nowPolicy) && isSendEvent) {
            // 変更通知はUIスレッドで100ms遅延させて行う
            UiThreadHandler.runOnUiThread(mContext, new Runnable() {
                @Override
                public void run() {
                    EventManager.getInstance().onSystemUpdatePolicyChanged(nowPolicy);
                }
            }, 100);
        }
    }

    /**
     * SystemUpdatePolicyの変更があるかチェックするAPI
     */
    @TargetApi(23)
    public void checkPolicyInfo() {
        LogMgr.debug("called.");
        refreshPolicyInfo();
    }

    /**
     *	SystemUpdatePolicyの変更確認
     * @return true:変更ありfalse:変更なし
     */
    public boolean checkSystemUpdatePolicyChanged() {
        LogMgr.debug("called.");

        // Both values are written by updatePolicyInfo or refreshPolicyInfo, so this reflects
        // whichever of them ran last.
        int prevPolicy = Settings.getInstance().getPreviousSystemUpdatePolicyValue();
        int nowPolicy = Settings.getInstance().getSystemUpdatePolicyValue();
        LogMgr.debug("policy [prev, now]", getPolicyString(prevPolicy), getPolicyString(nowPolicy));
        return (prevPolicy != nowPolicy);
    }

    /**
     * 現在設定中のポリシーについて期間制限の判定をする。
     * 初回は30日後を有効期限として保存する。
     *
     * @param prevPolicy
     * @param nowPolicy
     * @return 期限切れの場合はSYSTEM_UPDATE_POLICY_NONE、それ以外はnowPolicy
     */
    private int checkLimit(int prevPolicy, int nowPolicy){
        // prevPolicy is only logged; the result depends on nowPolicy and the stored policy time.
        LogMgr.debug("called", prevPolicy, nowPolicy);

        boolean isOver = false;
        Calendar calendar = Calendar.getInstance();

        // NONE and AUTOMATIC have no time limit. 0 marks "no limit needed", while -1 marks
        // "deadline not yet stored"; a limited policy finds either when it starts.
        if ((SYSTEM_UPDATE_POLICY_NONE == nowPolicy) || (SYSTEM_UPDATE_POLICY_AUTOMATIC == nowPolicy)) {
            LogMgr.debug("Do not need limit check and store.");
            Settings.getInstance().setPolicySettingTime(0L);
        } else {
            long policySettingTime = Settings.getInstance().getPolicySettingTime();
            // The first check of a limited policy stores the deadline and never expires it in the
            // same call.
            if (policySettingTime == -1L || policySettingTime == 0L) {
                calendar.add(Calendar.DATE, MONTH_DAYS);
                LogMgr.debug("after 30days", calendar.getTime());
                Settings.getInstance().setPolicySettingTime(calendar.getTime().getTime());
            }
            else if ((calendar.getTime().getTime() - policySettingTime) > 0L) {
                // The deadline is kept once passed, so later calls keep returning NONE until
                // another path replaces the stored time.
                isOver = true;
            }
        }

        // For example, a deadline stored as January 31 checked on February 1 gives NONE.
        return isOver ? SYSTEM_UPDATE_POLICY_NONE : nowPolicy;
    }

    /**
     * Unconditionally stores now plus 30 days as the deadline, whatever the current policy.
     */
    private static void updateLimit() {
        LogMgr.debug("called.");
        Calendar calendar = Calendar.getInstance();
        LogMgr.debug("now", calendar.getTime());
        calendar.add(Calendar.DATE, MONTH_DAYS);
        LogMgr.debug("after 30days", calendar.getTime());
        Settings.getInstance().setPolicySettingTime(calendar.getTime().getTime());
    }

    /**
     * WINDOWED/POSTPONE時、保存済みの期限でポリシー期限タイマを設定する
     */
    public void setPolicyLimitTimer() {
        int policy = getSystemUpdatePolicyValue();
        if ((policy == SYSTEM_UPDATE_POLICY_WINDOWED) || (policy == SYSTEM_UPDATE_POLICY_POSTPONE)) {
            long policySettingTime = Settings.getInstance().getPolicySettingTime();
            // 0 (no limit) passes this check but then gives a positive difference, so no timer is
            // set for it.
            if (policySettingTime != -1L) {
                LogMgr.debug("set limit timer.", policySettingTime);
                Calendar calendar = Calendar.getInstance();
                long postTime =  calendar.getTime().getTime() - policySettingTime;
                Date nextDate = new Date(policySettingTime);
                // Only a deadline that is now or in the future is scheduled; an expired one is
                // left for checkLimit to act on.
                if (postTime <= 0) {
                    new TimeHelper().setPolicyLimitTimer(nextDate);
                }
            }
            else {
                LogMgr.error("Failed to get \"Policy first set time\".");
            }
        }
        else {
            LogMgr.debug("Do not need setting limit timer.");
        }
    }

    public void cancelPolicyLimitTimer() {
        // Storing -1 marks the deadline as not yet stored, so the next checkLimit call for a
        // limited policy starts a fresh 30 days.
        Settings.getInstance().setPolicySettingTime(-1L);
        new TimeHelper().cancelPolicyLimitTimer();
    }

    public static String getPolicyString(int policyValue) {
        String tagPolicy;
        switch(policyValue) {
            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE:
                tagPolicy = "None";
                break;

            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_AUTOMATIC:
                tagPolicy = "Automatic";
                break;

            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_POSTPONE:
                tagPolicy = "Postpone";
                break;

            case SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_WINDOWED:
                tagPolicy = "Windowed";
                break;

            // Any value outside the four constants is labelled "Unknown" instead of failing.
            default:
                tagPolicy = "Unknown";
                break;
        }
        return tagPolicy;
    }

    /**
     * Returns true and schedules the end timer as soon as today falls inside any freeze period;
     * otherwise it schedules a start timer for the nearest upcoming period, or cancels both freeze
     * timers when the policy lists none.
     */
    @TargetApi(28)
    private boolean checkWithinFreezePeriodAndSetTimer() {
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager)mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        final SystemUpdatePolicy policy = devicePolicyManager.getSystemUpdatePolicy();
        //MDMのポリシーがない場合
        if (policy == null) {
            LogMgr.debug("Policy is Null");
            return false;
        }

        TimeHelper timeHelper = new TimeHelper();

        //現在時間の取得
        MonthDay now = MonthDay.now();
        LogMgr.debug("now = " + now);

        // Reused for every period, so after the loop it holds the last period's start; the timer
        // uses the minimum kept separately.
        Calendar startDate = Calendar.getInstance();
        // -1 means no start date has been collected yet, which is only still true after the loop
        // when the list is empty.
        long minStartTimeInMillis = -1;

        List<FreezePeriod> freezePeriodList = policy.getFreezePeriods();
        for (FreezePeriod freezePeriod : freezePeriodList) {
            //期間の開始、終了をMDMより取得
            MonthDay start = freezePeriod.getStart();
            MonthDay end = freezePeriod.getEnd();
            LogMgr.debug(start + " \uff5e " + end);

            //開始 > 終了 の場合、年をまたぐ期間とみなす
            if (start.compareTo(end) > 0) {
                //現在が開始以降、または終了以前の場合
                if ((now.compareTo(start) >= 0) || (now.compareTo(end) <= 0)) {
                    // Returning here skips the remaining periods and leaves the start timer
                    // unchanged.
                    long endDate = calculatePeriodEnd(end);
                    timeHelper.setFreezeEndTimer(endDate);
                    return true;
                }
            } else {
                //開始 <= 現在 <= 終了のケース
                if ((now.compareTo(start) >= 0) && (now.compareTo(end) <= 0)) {
                    // For example, period March 1 to March 15 on March 10: the end timer is set
                    // for March 16 at 00:00.
                    long endDate = calculatePeriodEnd(end);
                    timeHelper.setFreezeEndTimer(endDate);
                    return true;
                }
            }

            //開始が現在より前の場合は来年
            int year = Calendar.getInstance().get(Calendar.YEAR);
            // A start already passed this year is taken next year; e.g. on March 10 a period
            // starting February 1 begins next February 1, while one starting December 20 stays
            // this year.
            if (now.compareTo(start) > 0) {
                year++;
            }
            startDate.set(year, start.getMonthValue() - 1, start.getDayOfMonth(), 0, 0, 0);

            // Keeps the earliest upcoming start across all periods.
            if (minStartTimeInMillis == -1 || (minStartTimeInMillis > startDate.getTimeInMillis())) {
                minStartTimeInMillis = startDate.getTimeInMillis();
            }
        }

        if (minStartTimeInMillis != -1) {
            LogMgr.debug("startDate = " + startDate.getTime());
            timeHelper.setFreezeStartTimer(minStartTimeInMillis);
        } else {
            timeHelper.cancelFreezeStartTimer();
            timeHelper.cancelFreezeEndTimer();
        }
        return false;
    }

    /**
     * Returns the midnight after the period's last day, in the year that day next occurs.
     */
    @TargetApi(28)
    private long calculatePeriodEnd(MonthDay periodEnd) {
        LogMgr.debug("called.");
        MonthDay now = MonthDay.now();
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // If the end day has already passed this year it belongs to next year, e.g. on December 25
        // in a December 20 to January 5 period the end is January 6 next year.
        if (now.compareTo(periodEnd) > 0) {
            year++;
        }
        // 期間終了日の翌日0時を終了時刻とする
        Calendar endDate = Calendar.getInstance();
        // Day-of-month plus one relies on Calendar's default lenient mode to roll over, so an end
        // of December 31 becomes January 1 of the following year.
        endDate.set(year, periodEnd.getMonthValue() - 1, periodEnd.getDayOfMonth() + 1, 0, 0, 0);
        return endDate.getTimeInMillis();
    }

    /**
     * Must stay public and static so the platform can create it without an outer instance.
     */
    public static class SystemPolicyEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            LogMgr.debug("called. " + action);

            // Taken before any handling so the device stays awake while the policy is processed.
            DmcController.getInstance().getUtils().acquirePrepareWakeLock(20*1000);

            switch (action) {
            case DevicePolicyManager.ACTION_SYSTEM_UPDATE_POLICY_CHANGED:
                // MDMよりポリシーが変更された。
                SystemUpdatePolicyManager.getInstance().updatePolicyInfo();

                // updatePolicyInfo has just written the old and new values as previous and
                // current, so equal values mean nothing changed and no event is sent.
                if (!SystemUpdatePolicyManager.getInstance().checkSystemUpdatePolicyChanged()) {
                    LogMgr.exit("");
                    return;
                }
                // 変更ありの場合はそのまま通知へ進む
            case DevicePolicyManager.ACTION_DEVICE_OWNER_CHANGED:
                // Both a real policy change and a device-owner change continue to the notification
                // below.
                break;
            default:
                // Any other action is ignored without notifying.
                return;
            }
            // 現在のポリシーを通知する
            int nowPolicy = Settings.getInstance().getSystemUpdatePolicyValue();
            LogMgr.debug("nowPolicy =  " + nowPolicy);
            // Unlike refreshPolicyInfo, this notifies immediately on the receiver's thread, with
            // no delay.
            EventManager.getInstance().onSystemUpdatePolicyChanged(nowPolicy);
        }
    }
}
