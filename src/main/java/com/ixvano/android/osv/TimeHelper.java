/*
 * Works out when update-related alarms should fire and registers or cancels them with the alarm
 * handler obtained from DmcController, each timer identified by a fixed integer id. Target times
 * come from one of three sources: a value already stored in Settings, a fixed offset from now, or
 * a random moment inside an hour chosen from a 24-character hour mask by calcExpiredTime. A stored
 * value of -1 (DEFAULT_TIMER_VALUE) means no time has been saved, so a new one is calculated. Only
 * setMonthlyPolling writes a computed time back to Settings.
 */
package com.ixvano.android.osv;

import com.ixvano.android.common.util.DateTool;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.setting.FlowHelper;
import com.ixvano.android.osv.setting.Settings;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class TimeHelper {

    /**
     * Shared by every calcExpiredTime call, both to pick the enabled hour and the second offset
     * within it.
     */
    private Random random = new SecureRandom();

    private static final int MILLI_SECOND_OF_DAY = 24 * 60 * 60 * 1000;
    private static final int MILLI_SECOND_OF_HOUR = 60 * 60 * 1000;
    private static final int SECOND_OF_HOUR = 60 * 60;

    private static final int ALARM_RESUME_POLLING_INTERVAL = 8 * SECOND_OF_HOUR;
    private static final int ALARM_RESUME_POLLING_INTERVAL_MILLIS = ALARM_RESUME_POLLING_INTERVAL * 1000;
    /**
     * Hours added to now when no resume time is stored; 336 hours is 14 days.
     */
    public static final int ALARM_RESUME_RESET_HOUR = 336;
    public static final int DEFAULT_TIMER_VALUE = -1;

    private static final int BOOT_UPDATE_TIME = SECOND_OF_HOUR;
    public static final int POLLING_MONTH = 1;

    /**
     * Set download timer.
     *
     * @param date Download date and time
     */
    public void setDownloadTimer(Date date) {
        DmcController.getInstance().getAlarmHandler().setExactTimer(104, date);
    }

    public void cancelDownloadTimer() {
        DmcController.getInstance().getAlarmHandler().cancelTimer(104);
    }

    public boolean isEnableDownloadTimer() {
        // Any stored download time of 0 or more counts as enabled; only -1 or a smaller value
        // disables it.
        return Settings.getInstance().getDownloadTime() > DEFAULT_TIMER_VALUE;
    }

    public boolean isEnableScheduledInstallTimer() {
        return Settings.getInstance().getInstallStartTime() > DEFAULT_TIMER_VALUE;
    }

    public Date calcScheduledDownloadTime() {
        LogMgr.debug("called.");
        String timeset = OsvMessageManager.getInstance().getMobileDownloadSetting();
        if (!new FlowHelper().checkMessageTimeSetting(timeset)) {
            // Fallback mask when the message setting fails validation: only indices 3, 4 and 5 are
            // '1', so the time falls between 03:00 and 06:00.
            timeset = "000111000000000000000000";
        }

        return calcExpiredTime(timeset);
    }

    public Date calcScheduledInstallTime() {
        LogMgr.debug("called.");
        // Uses the same 03:00 to 06:00 mask as the download fallback, with no message setting
        // consulted.
        return calcExpiredTime("000111000000000000000000");
    }

    public void setScheduledInstallTimer(long time) {
        DmcController.getInstance().getAlarmHandler().setExactTimer(106, new Date(time));
    }

    public void cancelScheduledInstallTimer() {
        LogMgr.debug("called.");
        DmcController.getInstance().getAlarmHandler().cancelTimer(106);
    }

    /**
     * Get the specified time.
     *
     * @param hour hours
     * @return Future dates
     */
    public Date getHoursAfter(int hour) {
        LogMgr.debug("called.");

        Date current = new Date();

        Calendar cal = Calendar.getInstance();
        cal.setTime(current);
        // Calendar.add with HOUR moves the absolute time just like HOUR_OF_DAY, so 336 gives
        // exactly 14 days later on the clock.
        cal.add(Calendar.HOUR, hour);

        return cal.getTime();
    }

    /**
     * Calculate time after minute
     *
     * @param minute delay time[Minute]
     * @return The time delayed by the specified number of minutes
     */
    public long calcPastMinute(int minute) {
        LogMgr.debug("called.", minute);

        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        cal.add(Calendar.MINUTE, minute);

        return cal.getTime().getTime();
    }

    /**
     * Set resume alarm
     */
    public void setResumeTimer() {
        LogMgr.debug("called.");
        long alarmTime = Settings.getInstance().getResumeTime();
        // With no stored resume time the alarm goes 336 hours from now; otherwise it fires at the
        // stored time, even if that time has already passed.
        if (alarmTime == DEFAULT_TIMER_VALUE) {
            DmcController.getInstance().getAlarmHandler().setExactTimer(114, getHoursAfter(ALARM_RESUME_RESET_HOUR));
            return;
        }
        DmcController.getInstance().getAlarmHandler().setExactTimer(114, new Date(alarmTime));
    }

    /**
     * Cancels the OS resume alarm
     */
    public void cancelResumeTimer() {
        LogMgr.debug("called.");
        DmcController.getInstance().getAlarmHandler().cancelTimer(114);
    }

    /**
     * Set update time at boot
     */
    public void setBootUpdateTimer() {
        LogMgr.debug("called.");
        DmcController.getInstance().getAlarmHandler().setExactTimer(110, BOOT_UPDATE_TIME);
    }

    /**
     * cancel update time at boot
     */
    public void cancelBootUpdateTimer() {
        LogMgr.debug("called.");
        DmcController.getInstance().getAlarmHandler().cancelAlarm(110);
    }


    public void setPolicyLimitTimer(Date freezeLimitTime) {
        LogMgr.debug("called.");
        DmcController.getInstance().getAlarmHandler().setExactAlarm(120, freezeLimitTime);
    }

    public void cancelPolicyLimitTimer() {
        LogMgr.debug("called.");
        DmcController.getInstance().getAlarmHandler().cancelAlarm(120);
    }

    /**
     * Get time to check for updates
     *
     * @return Polling date and time
     */
    public Date getPollingDate() {
        LogMgr.debug("called.");
        FlowHelper flowHelper = new FlowHelper();
        String timeset = OsvMessageManager.getInstance().getMobileDownloadSetting();
        if (!flowHelper.checkMessageTimeSetting(timeset)) {
            // Fallback mask enabling hours 2 to 10 and 13 to 19.
            timeset = "001111111110011111110000";
        }

        return calcExpiredTime(timeset);
    }

    public Date calcMonthlyPollingTime() {
        LogMgr.debug("called.");

        Date now = new Date();
        Date nextPollingTime = now;

        long setAlarmTime = Settings.getInstance().getMonthlyPollingTime();
        // Default branch: a random time in the next day or so (every hour enabled), then pushed
        // one month further out.
        if (setAlarmTime == DEFAULT_TIMER_VALUE) {
            LogMgr.debug("Monthly polling default.");
            nextPollingTime = calcExpiredTime("111111111111111111111111");

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(nextPollingTime);
            calendar.add(Calendar.MONTH, POLLING_MONTH);
            nextPollingTime = calendar.getTime();
        } else if (setAlarmTime > (now.getTime() + 3000L)) {
            LogMgr.debug("Monthly polling already calculated.");
            nextPollingTime = new Date(setAlarmTime);
        } else {
            // Stored time is now or already past: step it forward whole months until it is not
            // before now, keeping the day of month and time of day. Example: stored Jan 10 09:00,
            // now Mar 15 gives Feb 10, Mar 10, then Apr 10 09:00.
            LogMgr.debug("Monthly polling restore.");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(setAlarmTime));
            while (nextPollingTime.getTime() > calendar.getTime().getTime()) {
                calendar.add(Calendar.MONTH, POLLING_MONTH);
            }
            nextPollingTime = calendar.getTime();
        }
        return nextPollingTime;
    }

    public void setMonthlyPolling() {
        Date nextPollingTime = calcMonthlyPollingTime();
        // Persisting before setting the alarm lets the next call reuse this time through the
        // "already calculated" branch.
        Settings.getInstance().setMonthlyPollingTime(nextPollingTime.getTime());

        DmcController.getInstance().getAlarmHandler().setExactTimer(115, nextPollingTime);
    }


    /**
     * Converts a numeric value of Date type to a character string
     */
    public String long2DateFormatString(long time) {
        return new Long2DateConverter(time).toString();
    }


    /**
     * Converts a numeric value of Date type to a character string
     */
    public static class Long2DateConverter {
        /**
         * Example output: 2024/03/05 14:07:09.042.
         */
        private static final String STRING_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
        private long time;

        public Long2DateConverter(long time) {
            this.time = time;
        }

        @Override
        public String toString() {
            return DateTool.format(
                    STRING_FORMAT,
                    new Date(time)
            );
        }
    }

    /**
     * Timer setting for resume poling
     */
    public void setResumePollingTimer() {
        LogMgr.debug("called.");

        long timerSetting = Settings.getInstance().getResumePollingTime();

        Date setTime = new Date();

        if (timerSetting != DEFAULT_TIMER_VALUE) {
            // Cancels timer 100 before it is set again below.
            cancelResumePollingTimer();

            long currentTime = new Date().getTime();
            long setAlarmTime = timerSetting;
            // Advances the stored time in 8-hour steps until it is not before now, keeping its
            // phase. Example: stored 09:00, now 20:30 gives 17:00, then 01:00 the next day.
            while (setAlarmTime < currentTime) {
                setAlarmTime = setAlarmTime + ALARM_RESUME_POLLING_INTERVAL_MILLIS;
            }

            setTime.setTime(setAlarmTime);
        } else {
            setTime = new TimeHelper().getPollingDate();
            LogMgr.logic("A3", "Calculate new polling time");
        }

        DmcController.getInstance().getAlarmHandler().setExactTimer(100, setTime);
        LogMgr.logic("A2", "Set the polling time");
    }

    /**
     * Cancel Resume Polling Timer
     */
    public void cancelResumePollingTimer() {
        LogMgr.debug("called.");
        DmcController.getInstance().getAlarmHandler().cancelTimer(100);
    }

    /**
     * Timer Reset Polling Timer
     */
    public void setResumePollingTimerAgain() {
        LogMgr.debug("called.");
        LogMgr.logic("A4", "Set resume polling timer again");
        // Passes the interval as a count of seconds (28800), not the millisecond constant used in
        // setResumePollingTimer.
        DmcController.getInstance().getAlarmHandler().setExactTimer(100, ALARM_RESUME_POLLING_INTERVAL);
    }

    /**
     * Set the timing to start installing updates
     */
    public void setWindowedTimer() {
        LogMgr.debug("called.");

        long timerSetting = Settings.getInstance().getWindowedInstallTime();
        if (timerSetting == DEFAULT_TIMER_VALUE) {
            int start = SystemUpdatePolicyManager.getInstance().getMaintenanceStart();
            int end = SystemUpdatePolicyManager.getInstance().getMaintenanceEnd();
            // Maintenance start and end arrive as minutes of the day and are converted to HHmm
            // strings before DateTool picks a random alarm time between them.
            Date time = DateTool.calcAlarmRandomTime(formatWindowedMinutes(start), formatWindowedMinutes(end));
            DmcController.getInstance().getAlarmHandler().setExactTimer(105, time);
        } else {
            DmcController.getInstance().getAlarmHandler().setExactTimer(105, new Date(timerSetting));
        }

        LogMgr.logic("A77", "Set windowed install timer.");
    }

    public void setFreezeStartTimer(long alarmTime) {
        LogMgr.debug("called.");

        // Starting the freeze period cancels any pending end alarm; setFreezeEndTimer does the
        // reverse.
        cancelFreezeEndTimer();

        long timerSetting = Settings.getInstance().getFreezeStartTime();
        // A time equal to the one in Settings is skipped. Nothing here saves alarmTime, so the
        // comparison depends on the caller storing it.
        if (timerSetting == alarmTime) {
            return; // Ignore it as it is a case that has already been set.
        }

        DmcController.getInstance().getAlarmHandler().setExactTimer(122, new Date(alarmTime));
    }

    public void cancelFreezeStartTimer() {
        LogMgr.debug("called.");
        DmcController.getInstance().getAlarmHandler().cancelTimer(122);
    }

    public void setFreezeEndTimer(long alarmTime) {
        LogMgr.debug("called.");

        cancelFreezeStartTimer();

        long timerSetting = Settings.getInstance().getFreezeEndTime();
        if (timerSetting == alarmTime) {
            return; // Ignore it as it is a case that has already been set.
        }

        DmcController.getInstance().getAlarmHandler().setExactTimer(123, new Date(alarmTime));
    }

    public void cancelFreezeEndTimer() {
        LogMgr.debug("called.");
        DmcController.getInstance().getAlarmHandler().cancelTimer(123);
    }


    public static String formatWindowedMinutes(int minute) {
        int maintInstHour = minute / 60;
        int maintInstMinute = minute % 60;
        // Example: 90 gives "0130" and 1439 gives "2359". Nothing caps the hour, so 1500 gives
        // "2500".
        return String.format(Locale.US, "%02d%02d", maintInstHour, maintInstMinute);
    }


    public void cancelWindowedTimer() {
        LogMgr.debug("called.");
        DmcController.getInstance().getAlarmHandler().cancelTimer(105);
    }

    public void setDailyPollingTimer() {
        LogMgr.debug("called.");

        cancelDailyPollingTimer();

        // Same mask as the getPollingDate fallback, but it never reads the message setting.
        Date alarmTime = calcExpiredTime("001111111110011111110000");
        DmcController.getInstance().getAlarmHandler().setExactTimer(121, alarmTime);
    }

    public void cancelDailyPollingTimer() {
        LogMgr.debug("called.");
        DmcController.getInstance().getAlarmHandler().cancelTimer(121);
    }

    /**
     * Calculate Alarm Time
     *
     * @param timeSetting Check Time Settings
     * @return Validity date and time
     */
    public Date calcExpiredTime(String timeSetting) {
        LogMgr.debug("called.", timeSetting);

        // Collects the index of each '1' as an hour of day. The mask must contain at least one
        // '1'; otherwise nextInt(0) throws IllegalArgumentException. Indices above 23 are not
        // rejected and Calendar rolls them into later days.
        List<Integer> timeSetList = new ArrayList<Integer>();
        for (int i = 0; i < timeSetting.length(); i++) {
            if ('1' == timeSetting.charAt(i)) {
                timeSetList.add(i);
            }
        }

        int targetIndex = random.nextInt(timeSetList.size());
        int targetHourOfDay = timeSetList.get(targetIndex);
        LogMgr.debug("Target hour of day", targetHourOfDay);

        Date date = new Date();

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Milliseconds are not cleared, so the result keeps the current millisecond value.
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.HOUR_OF_DAY, targetHourOfDay);

        // Adds 0 to 3599 random seconds, spreading the alarm over the whole chosen hour. Example:
        // mask [3,4,5], hour 4 and 1200 seconds give 04:20 today. At 10:00 that is past, so
        // checkAlarmDate moves it to 04:20 tomorrow.
        cal.add(Calendar.SECOND, random.nextInt(SECOND_OF_HOUR));

        return checkAlarmDate(cal.getTime());
    }

    /**
     * Adjust alarm times less than one hour from the current time
     *
     * @param date Date/time you want to set the alarm
     * @return Adjusted date/time
     */
    public Date checkAlarmDate(Date date) {
        LogMgr.debug("called.", date);

        // Any time less than an hour ahead, including one already past, moves forward by exactly
        // 86,400,000 ms rather than one calendar day. It moves only once, so a time more than a
        // day in the past stays in the past.
        if (date.getTime() < (new Date().getTime() + MILLI_SECOND_OF_HOUR)) {
            LogMgr.debug("Advanced by one day.");
            return new Date(date.getTime() + MILLI_SECOND_OF_DAY);
        }
        return date;
    }

    public void deleteAllTimer() {
        LogMgr.debug("called.");

        // Only the download, scheduled-install, resume-polling, resume and windowed timers are
        // cancelled. Boot, policy-limit, monthly, freeze and daily timers are left in place.
        cancelDownloadTimer();
        cancelScheduledInstallTimer();
        cancelResumePollingTimer();
        cancelResumeTimer();
        cancelWindowedTimer();
    }

    /**
     * Check if the downloaded pop update is expired
     *
     * @return To determine if it is past the period
     */
    public boolean checkPopupTimeExpired() {
        long popupDate = Settings.getInstance().getPopupDateTime();
        // Negative values, including the -1 unset marker, are treated as not expired.
        if (popupDate < 0) {
            LogMgr.debug("Popup date time is invalid.", popupDate);
            return false;
        }

        long now = System.currentTimeMillis();

        LogMgr.debug("show [popupDateTime, now]", long2DateFormatString(popupDate), long2DateFormatString(now));

        // Expired once now is at least 259,200,000 ms (72 hours) after the stored popup time, so
        // equality already counts as expired.
        if (now >= popupDate + 259200000L) {
            return true;
        }
        return false;
    }

    // Round the minutes down to a multiple of ten
    public long timeConverter(long millis) {
        // Example: 14:37:52.300 becomes 14:30:52.300. Seconds and milliseconds are kept, and the
        // local time zone of the default Calendar is used.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        int minute = cal.get(Calendar.MINUTE);
        int minuteDigit = minute %10;
        minute = minute - minuteDigit;
        cal.set(Calendar.MINUTE, minute);
        return cal.getTimeInMillis();
    }
}
