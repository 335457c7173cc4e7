/*
 * Builds and posts every status-bar notification for the update flow: a singleton that, once set
 * up with a Context, creates the notification channels and shows one notification per step of the
 * check, download and install cycle. Almost every step shares one system notification slot (100),
 * so posting a new step replaces the previous one, and Settings records which logical id currently
 * fills it. The completed-update notice uses a separate slot (101) and a persisted flag instead.
 * Four steps are posted through ShowNotifyService as a foreground notification in slot 100. Taps
 * come back through StatusBarReceiver or StatusBarActivity and are forwarded to EventManager.
 */
package com.ixvano.android.osv;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.DateFormat;

import com.ixvano.android.common.util.DebugTool;
import com.ixvano.android.common.util.ErrorHandler;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.intro.IntroductionActivity;
import com.ixvano.android.osv.result.ShowResultActivity;
import com.ixvano.android.osv.setting.Settings;

import java.net.HttpURLConnection;
import java.util.Calendar;

/**
 * class for creating a status bar
 */
public class StatusBarManager {

    /**
     * StatusBar ID
     */
    public static final int NOTIFICATION_ID_BY_N1 = 1;
    /**
     * Logical notification ids, distinct from the system slot ids below. They are stored through
     * Settings.setShowNotificationId, passed as the "notification_id" or "notify_id" extra, and
     * compared in deleteNotification, ShowNotifyService and StatusBarActivity, so each value must
     * stay unique.
     */
    public static final int NOTIFICATION_ID_BY_N2 = 2;
    public static final int NOTIFICATION_ID_BY_N3 = 3;
    public static final int NOTIFICATION_ID_BY_N4 = 4;
    public static final int NOTIFICATION_ID_BY_N7 = 7;
    public static final int NOTIFICATION_ID_BY_N8 = 8;
    public static final int NOTIFICATION_ID_BY_N9 = 9;
    public static final int NOTIFICATION_ID_BY_N10 = 10;
    public static final int NOTIFICATION_ID_BY_N11 = 11;
    public static final int NOTIFICATION_ID_BY_N14 = 14;
    public static final int NOTIFICATION_ID_BY_N15 = 15;
    public static final int NOTIFICATION_ID_BY_N16 = 16;
    public static final int NOTIFICATION_ID_BY_N17 = 17;
    public static final int NOTIFICATION_ID_BY_N18 = 18;
    public static final int NOTIFICATION_ID_BY_N19 = 19;
    public static final int NOTIFICATION_ID_BY_N20 = 20;
    public static final int NOTIFICATION_ID_BY_N21 = 21;
    public static final int NOTIFICATION_ID_BY_N22 = 22;

    /**
     * System slot passed to NotificationManager.notify and startForeground for every notification
     * except the completed one, so at most one of them is visible at a time.
     */
    private static final int NOTIFICATION_ID = 100;
    /**
     * Separate system slot used only by n20, so the completed notice can sit alongside whatever is
     * in slot 100.
     */
    private static final int NOTIFICATION_COMP_ID = 101;
    /**
     * Channel ids are how Android keeps each channel's user settings, so renaming one creates a
     * new channel and leaves the old one in place until it is deleted.
     */
    private static final String NOTIFICATION_UPDATE_CHANNEL_ID = "osv_channel_1";
    private static final String NOTIFICATION_STATUS_CHANNEL_ID = "osv_channel_2";
    /**
     * This id is never used to post anything; setupChannels only deletes a leftover channel with
     * this id.
     */
    private static final String NOTIFICATION_IMPORTANT_CHANNEL_ID = "osv_channel_3";
    private static final String NOTIFICATION_ONETIME_CHANNEL_ID = "osv_channel_4";
    /**
     * Created eagerly at class load, but context and notifyMgr stay null until setup runs, so
     * every posting method needs setup to have been called first in the same process.
     */
    private static StatusBarManager sInstance = new StatusBarManager();

    private Context context = null;
    private NotificationManager notifyMgr = null;

    public static StatusBarManager getInstance() {
        return sInstance;
    }

    /**
     * Must run before any notification is posted. On Android 8.0 and later, a notification posted
     * to a channel that does not exist is not shown, so the channels are created here first. After
     * that, the completed notice is re-posted if the persisted flag says it was showing, for
     * example after a process restart cleared the in-memory state.
     */
    public void setup(final Context context) {
        this.context = context;
        notifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setupChannels(context);
        }
        if (Settings.getInstance().getCompletedNotification()) {
            // n20 sets the flag to true again, so repeated setup calls keep the completed notice
            // in place until deleteNotification or deleteAllNotification clears it.
            StatusBarManager.getInstance().n20();
        }
    }

    /**
     * The channel passed in decides the notification's importance on Android 8.0 and later.
     * Callers in this class use the status channel, except the foreground service (update channel)
     * and showOnetimeNotification (onetime channel).
     */
    private Notification.Builder createNotificationBuilder(final String channelId) {
        return new Notification.Builder(context, channelId);
    }

    // Create the required NotificationChannel objects for Android 8.0 or later
    @TargetApi(26)
     private void setupChannels(Context context) {

        // For Update
        CharSequence description = context.getString(R.string.notification_channel_update);
        // Creating a channel that already exists only updates its name and description. The
        // importance, lights and vibration settings below take effect only the first time a
        // channel id is created. The update and onetime channels use high importance, and the
        // status channel uses default importance.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_UPDATE_CHANNEL_ID,
                description, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notifyMgr.createNotificationChannel(notificationChannel);

        // For status
        description = context.getString(R.string.notification_channel_status);
        notificationChannel = new NotificationChannel(NOTIFICATION_STATUS_CHANNEL_ID,
                description, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notifyMgr.createNotificationChannel(notificationChannel);

        // Remove the important channel if it still exists
        notificationChannel = notifyMgr.getNotificationChannel(NOTIFICATION_IMPORTANT_CHANNEL_ID);
        // The lookup comes first so that the delete runs only when a leftover channel is still
        // registered.
        if (notificationChannel != null) {
            notifyMgr.deleteNotificationChannel(NOTIFICATION_IMPORTANT_CHANNEL_ID);
        }

        // For onetime
        description = context.getString(R.string.notification_channel_onetime);
        notificationChannel = new NotificationChannel(NOTIFICATION_ONETIME_CHANNEL_ID,
                description, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notifyMgr.createNotificationChannel(notificationChannel);
     }

    /**
     * NOTIFICATION ID: 1
     * @param reason Unavailability factor code
     */
    public void n1(final int reason) {
        // Shows the data saver variant only when both conditions hold: the reason code equals
        // 1610612736 and the restrict-background notice setting is on. For example, the same code
        // with the setting off falls through to the plain n1a notification.
        if ((reason == 1610612736) &&
                Settings.getInstance().isRestrictBackgroundNotice()) {
            n15();
        } else {
            n1a();
        }
    }

    /**
     * show the check OSV notification
     */
    public void n1a() {
        // Ongoing notification in slot 100. Tapping it broadcasts logical id 1 to
        // StatusBarReceiver, which hands the id to EventManager.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N1);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        final String title = context.getString(R.string.notification_text_check_osv);
        final String text = context.getString(R.string.notification_text_check_osv_desc);
        builder.setTicker(text)
                .setContentText(text)
                .setContentTitle(title)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(getBroadcast(0, NOTIFICATION_ID_BY_N1, null))
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        notifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * show the data saver notification
     */
    public void n15() {
        // Stored as logical id 1, the same as n1a, so deleteNotification(1) removes either
        // variant. Besides the tap broadcast, it adds two action buttons that open
        // StatusBarActivity with the param "notice" or "settings".
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N1);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        final String title = context.getString(R.string.notification_text_datasaver);
        final String text = context.getString(R.string.notification_text_datasaver_desc);
        builder.setContentTitle(title)
                .setTicker(text)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notif)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setContentIntent(getBroadcast(0, NOTIFICATION_ID_BY_N1, null));
        builder.addAction(createAction(R.string.notification_text_datasaver_action1,
                getActivity(1, NOTIFICATION_ID_BY_N1, "notice")));
        builder.addAction(createAction(R.string.notification_text_datasaver_action2,
                getActivity(2, NOTIFICATION_ID_BY_N1, "settings")));
        notifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * start the service showing the OSV available notification
     */
    public void n2() {
        // Does not post directly: ShowNotifyService builds the notification and shows it with
        // startForeground in slot 100. deleteNotification(2) stops that service again.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N2);
        Intent intent = new Intent(context, ShowNotifyService.class);
        intent.putExtra("notify_id", NOTIFICATION_ID_BY_N2);
        context.startService(intent);
    }

    /**
     * show the downloading notification
     */
    public void n3() {
        // Ongoing downloading notification in slot 100. Tapping it reports logical id 3.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N3);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        final String title = context.getString(R.string.notification_text_downloading);
        final String text = context.getString(R.string.notification_text_downloading_desc);
        builder.setTicker(text)
                .setContentText(text)
                .setContentTitle(title)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(getBroadcast(0, NOTIFICATION_ID_BY_N3, null))
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        notifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * NOTIFICATION ID: 4
     */
    public void n4() {
        // Unlike n1 and n9, the reason code is read from Settings.getErrorReason rather than
        // passed in. It must equal 1610612736, with the restrict-background notice on, for the
        // data saver variant to be chosen.
        if ((Settings.getInstance().getErrorReason() == 1610612736) &&
                Settings.getInstance().isRestrictBackgroundNotice()) {
            n4b();
        } else {
            n4a();
        }
    }

    /**
     * Foreground-service path for logical id 4, in the same way as n2. StatusBarActivity calls it
     * directly for the "settings" action, so that the regular notice replaces the data saver one.
     */
    public void n4a() {
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N4);
        Intent intent = new Intent(context, ShowNotifyService.class);
        intent.putExtra("notify_id", NOTIFICATION_ID_BY_N4);
        context.startService(intent);
    }

    /**
     * show the data saver notification for resuming the download
     */
    public void n4b() {
        // The data saver layout from n15, stored and reported as logical id 4, so the actions in
        // StatusBarActivity lead back to the resume-download path.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N4);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        final String title = context.getString(R.string.notification_text_datasaver);
        final String text = context.getString(R.string.notification_text_datasaver_desc);
        builder.setContentTitle(title)
                .setTicker(text)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notif)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setContentIntent(getBroadcast(0, NOTIFICATION_ID_BY_N4, null));
        builder.addAction(createAction(R.string.notification_text_datasaver_action1,
                getActivity(1, NOTIFICATION_ID_BY_N4, "notice")));
        builder.addAction(createAction(R.string.notification_text_datasaver_action2,
                getActivity(2, NOTIFICATION_ID_BY_N4, "settings")));
        notifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * show the update result notification
     * @param sessionType
     * @param updateResult
     */
    public void n7(final Constants.SessionType sessionType, final int updateResult) {
        // Title and text are chosen by comparing updateResult with HTTP 200. Any other value, such
        // as 500 or 0, shows the failed strings. Tapping it opens ShowResultActivity with the
        // logical id, session type and result, and setAutoCancel(false) keeps the notification
        // after the tap.
        LogMgr.debug("called.", sessionType);
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N7);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        String title;
        if (updateResult == HttpURLConnection.HTTP_OK) {
            title = context.getString(R.string.notification_text_update_completed);
        } else {
            title = context.getString(R.string.notification_text_update_failed);
        }
        String text;
        if (updateResult == HttpURLConnection.HTTP_OK) {
            text = context.getString(R.string.notification_text_update_completed_desc);
        } else {
            text = context.getString(R.string.notification_text_update_failed_desc);
        }
        builder.setTicker(text)
                .setContentText(text)
                .setContentTitle(title)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(getStartShowResultActivity(NOTIFICATION_ID_BY_N7, sessionType, updateResult))
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        notifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    // PendingIntent for displaying the update result screen
    private PendingIntent getStartShowResultActivity(final int id, final Constants.SessionType sessionType,
            final int result) {
        // Request code 0 is shared with getIntroductionActivity. The two intents target different
        // activities, so they remain separate PendingIntents, and FLAG_UPDATE_CURRENT refreshes
        // the extras of each on every call.
        Intent intent = new Intent(context, ShowResultActivity.class);
        intent.putExtra("notification_id", id);
        intent.putExtra("session_type", sessionType);
        intent.putExtra("result", result);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * show the retry notification
     */
    public void n8() {
        // The only status notification here besides n17 posted with setOngoing(false), so the user
        // can swipe it away.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N8);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        final String title = context.getString(R.string.notification_text_retry);
        final String text = context.getString(R.string.notification_text_retry_desc);
        builder.setTicker(text)
                .setContentText(text)
                .setContentTitle(title)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(getBroadcast(0, NOTIFICATION_ID_BY_N8, null))
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        notifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * NOTIFICATION ID: 9
     * @param reason Unavailability factor code
     */
    public void n9(final int reason) {
        // The id is recorded before branching, so both branches leave logical id 9 stored. The
        // branch rule matches n1: the reason code 1610612736 together with the notice setting
        // gives the data saver variant; anything else goes to the foreground service.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N9);

        if ((reason == 1610612736) &&
            Settings.getInstance().isRestrictBackgroundNotice()) {
            n9b(reason);
        } else {
            startInstallSuspendService(reason);
        }
    }

    /**
     * The reason code is passed as an extra, but buildNotification chooses its text by logical id
     * alone.
     */
    private void startInstallSuspendService(final int reason) {
        Intent intent = new Intent(context, ShowNotifyService.class);
        intent.putExtra("notify_id", NOTIFICATION_ID_BY_N9);
        intent.putExtra("reason", reason);
        context.startService(intent);
    }

    /**
     * show the data saver notification for the suspended install
     * @param reason Unavailability factor code
     */
    public void n9b(final int reason) {
        // The data saver layout again, tagged as logical id 9. Its "notice" action goes back
        // through n9, and its "settings" action goes directly to startInstallSuspendService.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N9);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        final String title = context.getString(R.string.notification_text_datasaver);
        final String text = context.getString(R.string.notification_text_datasaver_desc);
        builder.setContentTitle(title)
                .setTicker(text)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notif)
                .setOngoing(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        builder.setContentIntent(getBroadcast(0, NOTIFICATION_ID_BY_N9, null));
        builder.addAction(createAction(R.string.notification_text_datasaver_action1,
                getActivity(1, NOTIFICATION_ID_BY_N9, "notice")));
        builder.addAction(createAction(R.string.notification_text_datasaver_action2,
                getActivity(2, NOTIFICATION_ID_BY_N9, "settings")));
        notifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * NOTIFICATION ID: 10
     * start the service showing the ready for install notification
     */
    public void n10() {
        // Foreground-service path for logical id 10. Like ids 2, 4 and 9, deleting it stops
        // ShowNotifyService as well as cancelling slot 100.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N10);
        Intent intent = new Intent(context, ShowNotifyService.class);
        intent.putExtra("notify_id", NOTIFICATION_ID_BY_N10);
        context.startService(intent);
    }

    /**
     * show the update available notification
     */
    public void n11() {
        // The stored install start time is passed through TimeHelper.timeConverter. A result of -1
        // means no usable time: only a log line is written, and slot 100 keeps whatever it showed
        // before.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N11);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        final String title = context.getString(R.string.notification_text_update_available);
        long scheduledTime = settings.getInstallStartTime();

        TimeHelper timeHelper = new TimeHelper();
        scheduledTime = timeHelper.timeConverter(scheduledTime);
        if (scheduledTime != -1) {
            // The formatted time fills the placeholder in the description string. getTimeString
            // turns the converted millisecond value into text using the format from the resource.
            final String text = context.getString(R.string.notification_text_update_available_desc,
                    getTimeString(scheduledTime));
            builder.setTicker(text)
                    .setContentText(text)
                    .setContentTitle(title)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentIntent(getBroadcast(0, NOTIFICATION_ID_BY_N11, null))
                    .setVisibility(Notification.VISIBILITY_PRIVATE);
            notifyMgr.notify(NOTIFICATION_ID, builder.build());
        } else {
            LogMgr.info("not reserved time: " + scheduledTime);
        }
    }

    /**
     * show the permission notification
     */
    public void n14() {
        // Ongoing permission notice in slot 100. Tapping it reports logical id 14 through the
        // broadcast.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N14);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        final String title = context.getString(R.string.notification_text_permission);
        final String text = context.getString(R.string.notification_text_permission_desc);
        builder.setTicker(text)
                .setContentText(text)
                .setContentTitle(title)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(getBroadcast(0, NOTIFICATION_ID_BY_N14, null))
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        notifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * show the reserved download notification
     */
    public void n16() {
        // Same flow as n11, but reads the scheduled download time from Settings.getDownloadTime.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N16);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        final String title = context.getString(R.string.notification_text_reserved_dl);
        long scheduledTime = Settings.getInstance().getDownloadTime();
        TimeHelper timeHelper = new TimeHelper();
        scheduledTime = timeHelper.timeConverter(scheduledTime);
        if (scheduledTime != -1) {
            final String text = context.getString(R.string.notification_text_reserved_dl_desc,
                    getTimeString(scheduledTime));
            builder.setTicker(text)
                    .setContentText(text)
                    .setContentTitle(title)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentIntent(getBroadcast(0, NOTIFICATION_ID_BY_N16, null))
                    .setVisibility(Notification.VISIBILITY_PRIVATE);
            notifyMgr.notify(NOTIFICATION_ID, builder.build());
        } else {
            LogMgr.info("not reserved time: " + scheduledTime);
        }
    }

    /**
     * show the install error notification
     */
    public void n17() {
        // Not ongoing, so the install error notice can be dismissed by the user. A tap reports
        // logical id 17.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N17);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        final String title = context.getString(R.string.notification_text_install_error);
        final String text = context.getString(R.string.notification_text_install_error_desc);
        builder.setTicker(text)
                .setContentText(text)
                .setContentTitle(title)
                .setOngoing(false)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(getBroadcast(0, NOTIFICATION_ID_BY_N17, null))
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        notifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * show the installing notification
     */
    public void n18() {
        // Ongoing installing notice. It replaces the previous slot-100 notification and reports
        // logical id 18 when tapped.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N18);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        final String title = context.getString(R.string.notification_text_installing);
        final String text = context.getString(R.string.notification_text_installing_desc);
        builder.setTicker(text)
                .setContentText(text)
                .setContentTitle(title)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(getBroadcast(0, NOTIFICATION_ID_BY_N18, null))
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        notifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * show the install complete notification
     */
    public void n19() {
        // Ongoing install-complete notice in slot 100, separate from n20, which uses its own slot.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(NOTIFICATION_ID_BY_N19);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        final String title = context.getString(R.string.notification_text_install_comp);
        final String text = context.getString(R.string.notification_text_install_comp_desc);
        builder.setTicker(text)
                .setContentText(text)
                .setContentTitle(title)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(getBroadcast(0, NOTIFICATION_ID_BY_N19, null))
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        notifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * show the update completed notification
     */
    public void n20() {
        // Does not touch the stored show-notification id. Instead it sets the persisted completed
        // flag, which setup reads to post this notice again. It uses slot 101, so it does not
        // replace the current status notification, and tapping it opens IntroductionActivity.
        LogMgr.debug("called.");
        Settings settings = Settings.getInstance();
        settings.setCompletedNotification(true);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_STATUS_CHANNEL_ID);
        final String title = context.getString(R.string.notification_text_update_completed);
        final String text = context.getString(R.string.notification_text_update_completed_desc);

        builder.setTicker(text)
                .setContentText(text)
                .setContentTitle(title)
                .setOngoing(true)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(getIntroductionActivity(NOTIFICATION_ID_BY_N20))
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        notifyMgr.notify(NOTIFICATION_COMP_ID, builder.build());
    }

    /**
     * show the administrative permission notification
     */
    public void n21() {
        // Both one-time notices go through showOnetimeNotification on the high-importance onetime
        // channel.
        LogMgr.debug("called.");
        showOnetimeNotification(NOTIFICATION_ID_BY_N21);
    }

    /**
     * show the reboot request notification
     */
    public void n22() {
        LogMgr.debug("called.");
        showOnetimeNotification(NOTIFICATION_ID_BY_N22);
    }

    /**
     * show a onetime notification
     * @param statusId notification id (21 or 22)
     */
    private void showOnetimeNotification(final int statusId) {
        // Records statusId first, then picks strings by id. Any id other than 21 or 22 logs a
        // warning and returns without posting. BigTextStyle lets the long description expand, and
        // the notice is not ongoing, so it can be dismissed.
        LogMgr.debug("called.", statusId);
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(statusId);
        final Notification.Builder builder = createNotificationBuilder(NOTIFICATION_ONETIME_CHANNEL_ID);
        String title;
        String text;
        switch (statusId) {
            case NOTIFICATION_ID_BY_N21:
                title = context.getString(R.string.notification_text_administrative_permission);
                text = context.getString(R.string.notification_text_administrative_permission_desc);
                break;
            case NOTIFICATION_ID_BY_N22:
                title = context.getString(R.string.notification_text_reboot_request);
                text = context.getString(R.string.notification_text_reboot_request_desc);
                break;
            default:
                LogMgr.warn("called.");
                return;
        }
        builder.setTicker(text)
                .setContentTitle(title)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setOngoing(false)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(getBroadcast(0, statusId, null))
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        notifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Opens IntroductionActivity with the logical id as an extra. FLAG_ACTIVITY_NEW_TASK lets it
     * start from outside an activity.
     */
    private PendingIntent getIntroductionActivity(final int id) {
        Intent intent = new Intent(context, IntroductionActivity.class);
        intent.putExtra("notification_id", id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Interprets scheduledTime as epoch milliseconds in the device's default time zone and formats
     * it with the pattern from R.string.time_format.
     */
    private String getTimeString(final long scheduledTime) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(scheduledTime);
        @SuppressWarnings("deprecation")
        final String time = DateFormat.format(
                context.getString(R.string.time_format), calendar).toString();
        return time;
    }

    /**
     * delete status bar
     * @param id  notification id
     */
    public void deleteNotification(final int id) {
        // Logical id 20 is handled first, because it lives in slot 101 and is not tracked by the
        // stored show-notification id. For any other id, slot 100 is cancelled only when that id
        // is the one stored as showing. For example, with 3 stored, deleteNotification(8) only
        // logs, so a late delete cannot remove a newer notification. After a match, the stored id
        // becomes -1.
        LogMgr.debug("called.", id);
        if (id == NOTIFICATION_ID_BY_N20) {
            Settings settings = Settings.getInstance();
            settings.setCompletedNotification(false);
            notifyMgr.cancel(NOTIFICATION_COMP_ID);
        } else if (id == Settings.getInstance().getShowNotificationId()) {
            LogMgr.debug("Delete notification.");
            Settings settings = Settings.getInstance();
            settings.setShowNotificationId(-1);
            notifyMgr.cancel(NOTIFICATION_ID);
            // These four ids are the ones shown through ShowNotifyService, so the foreground
            // service is stopped along with the notification.
            if (id == NOTIFICATION_ID_BY_N2 || id == NOTIFICATION_ID_BY_N4 ||
                    id == NOTIFICATION_ID_BY_N9 || id == NOTIFICATION_ID_BY_N10) {
                Intent intent = new Intent(context, ShowNotifyService.class);
                context.stopService(intent);
                LogMgr.debug("ShowNotifyService stop");
            }
        } else {
            LogMgr.debug("Target notification is not stored.");
        }
    }

    /**
     * Clears both slots and both pieces of stored state without checking which id is showing. It
     * also stops ShowNotifyService unconditionally, which is harmless when the service is not
     * running.
     */
    public void deleteAllNotification() {
        LogMgr.debug("called.");
        final int id = Settings.getInstance().getShowNotificationId();
        LogMgr.debug("Delete notification.", id);
        notifyMgr.cancel(NOTIFICATION_ID);
        Settings settings = Settings.getInstance();
        settings.setShowNotificationId(-1);

        Intent intent = new Intent(context, ShowNotifyService.class);
        context.stopService(intent);
        LogMgr.debug("ShowNotifyService stop");

        settings.setCompletedNotification(false);
        notifyMgr.cancel(NOTIFICATION_COMP_ID);
    }

    /**
     * Every caller passes request code 0, and the intent matches apart from extras. All content
     * taps therefore share one PendingIntent, whose notification_id extra FLAG_UPDATE_CURRENT
     * rewrites on each call, so it carries the id of the latest notification built. FLAG_IMMUTABLE
     * stops the extras from being changed by whoever fires it.
     */
    private PendingIntent getBroadcast(final int id, final int notificationId, final String param) {
        final Intent intent = new Intent(ACTION_STATUS_BAR);
        intent.setClass(context, StatusBarReceiver.class);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("param", param);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Starts StatusBarActivity, which has no UI. Callers give distinct request codes for each
     * param; see the note in n15.
     */
    private PendingIntent getActivity(final int id, final int notificationId, final String param) {
        final Intent intent = new Intent(context, StatusBarActivity.class);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("param", param);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * called when a notification is clicked
     * @param id notification id
     * @param param  parameters
     */
    void onClickNotification(final int id, final String param) {
        // The param is only logged; EventManager receives just the logical id.
        LogMgr.debug("called.", id, param);
        EventManager.getInstance().notificationEventHandler(id);
    }

    /**
     * Action buttons use a transparent icon resource, so on most layouts only the label text is
     * visible.
     */
    private Notification.Action createAction(final int titleId, final PendingIntent intent) {
        return new Notification.Action.Builder(
                Icon.createWithResource(context, R.drawable.ic_noti_action_transparent),
                context.getString(titleId), intent).build();
    }

    /**
     * Started-only service that turns the notice for logical ids 2, 4, 9 or 10 into a foreground
     * notification. It reuses the singleton's builder factory, so setup must already have run in
     * this process.
     */
    public static class ShowNotifyService extends Service {

        /**
         * Returning null means the service cannot be bound; it is controlled only through
         * startService and stopService.
         */
        @Override
        public IBinder onBind(final Intent intent) {
            return null;
        }

        /**
         * A missing notify_id extra reads as 0, which is not an accepted id, so nothing is shown.
         * startForeground uses slot 100, so a later notify on that slot from another step replaces
         * this content while the service keeps running. START_NOT_STICKY keeps the system from
         * restarting the service after it is killed.
         */
        @Override
        public int onStartCommand(final Intent intent, final int flag, final int startId) {
            LogMgr.debug("called.");

            final Notification.Builder builder = StatusBarManager.getInstance().
                    createNotificationBuilder(NOTIFICATION_UPDATE_CHANNEL_ID);
            final int id = intent.getIntExtra("notify_id", 0);
            LogMgr.debug("notify_id:", id);
            if (id == NOTIFICATION_ID_BY_N2 || id == NOTIFICATION_ID_BY_N4 ||
                    id == NOTIFICATION_ID_BY_N9 || id == NOTIFICATION_ID_BY_N10) {
                buildNotification(id, builder);
                startForeground(NOTIFICATION_ID, builder.build());
            } else {
                LogMgr.debug("Illegal notification Id:", id);
            }
            return START_NOT_STICKY;
        }

        /**
         * The builder uses the high-importance update channel and is colorized on Android 8.0 and
         * later. The tap broadcast goes through the singleton's getBroadcast, so it joins the same
         * request-code-0 PendingIntent as the other notifications.
         */
        private void buildNotification(final int id, final Notification.Builder builder) {
            String title = null;
            String text = null;
            switch (id) {
                case NOTIFICATION_ID_BY_N2:
                    title = getApplicationContext().getString(R.string.notification_text_osv_available);
                    text = getApplicationContext().getString(R.string.notification_text_osv_available_desc);
                    break;
                case NOTIFICATION_ID_BY_N4:
                    title = getApplicationContext().getString(R.string.notification_text_resume_dl);
                    text = getApplicationContext().getString(R.string.notification_text_resume_dl_desc);
                    break;
                case NOTIFICATION_ID_BY_N9:
                    title = getApplicationContext().getString(R.string.notification_text_install_suspend);
                    text = getApplicationContext().getString(R.string.notification_text_install_suspend_desc);
                    break;
                case NOTIFICATION_ID_BY_N10:
                    title = getApplicationContext().getString(R.string.notification_text_ready_for_install);
                    text = getApplicationContext().getString(R.string.notification_text_ready_for_install_desc);
                    break;
                default: break;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setColorized(true);
            }
            builder.setTicker(text)
                    .setColor(getApplicationContext().getColor(R.color.docomo_notification_color))
                    .setContentText(text)
                    .setContentTitle(title)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_notif)
                    .setContentIntent(StatusBarManager.getInstance().getBroadcast(
                            0, id, null))
                    .setVisibility(Notification.VISIBILITY_PRIVATE);
        }
    }

    /**
     * Entry point for Data Saver Actions
     */
    public static class StatusBarActivity extends Activity {
        /**
         * Runs with no layout and finishes in the same call. Auto-downloading is turned off before
         * any branch. For "notice", turning the restrict-background notice off first means the
         * re-entered n1, n4 or n9 takes the regular branch, not the data saver one again.
         * "settings" opens the data settings and calls the regular path directly, leaving the
         * notice setting on, and does not forward to EventManager.
         */
        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Settings.getInstance().setAutoDownloading(false);
            final Intent intent = getIntent();
            final int id = intent.getIntExtra("notification_id", -1);
            final String param = intent.getStringExtra("param");
            LogMgr.debug("called.", id, param);
            if ("notice".equals(param)) {
                Settings.getInstance().setRestrictBackgroundNotice(false);
                if (id == StatusBarManager.NOTIFICATION_ID_BY_N1) {
                    StatusBarManager.getInstance().n1(1610612736);
                } else if (id == StatusBarManager.NOTIFICATION_ID_BY_N4) {
                    StatusBarManager.getInstance().n4();
                } else if (id == StatusBarManager.NOTIFICATION_ID_BY_N9) {
                    StatusBarManager.getInstance().n9(1610612736);
                }
                // Forwarded after the replacement notification is posted, so EventManager sees the
                // same logical id that now fills slot 100.
                StatusBarManager.getInstance().onClickNotification(id, param);
            } else if ("settings".equals(param)) {
                DmcController.getInstance().getUtils().showDataSettings();
                if (id == StatusBarManager.NOTIFICATION_ID_BY_N1) {
                    StatusBarManager.getInstance().n1a();
                } else if (id == StatusBarManager.NOTIFICATION_ID_BY_N4) {
                    StatusBarManager.getInstance().n4a();
                } else if (id == StatusBarManager.NOTIFICATION_ID_BY_N9) {
                    StatusBarManager.getInstance().startInstallSuspendService(1610612736);
                }
            } else {
                StatusBarManager.getInstance().onClickNotification(id, param);
            }
            finish();
        }
    }

    /**
     * Entry point for status bar message
     */
    public static class StatusBarReceiver extends BroadcastReceiver {

        /**
         * Every tap first turns auto-downloading off. Only intents carrying ACTION_STATUS_BAR are
         * forwarded, with -1 as the id when the extra is missing. Any exception is passed to
         * ErrorHandler.fatalError rather than escaping from onReceive.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Settings.getInstance().setAutoDownloading(false);
            try {
                final String action = intent.getAction();
                LogMgr.debug("action = ", action, intent.getSourceBounds());
                DebugTool.dumpBundle("extras", intent.getExtras());
                if (action.equals(ACTION_STATUS_BAR)) {
                    final int id = intent.getIntExtra("notification_id", -1);
                    final String param = intent.getStringExtra("param");
                    StatusBarManager.getInstance().onClickNotification(id, param);
                }
            } catch (Exception e) {
                ErrorHandler.fatalError(context, e);
            }
        }
    }

    /**
     * Shared by getBroadcast and StatusBarReceiver. getBroadcast also names the receiver class
     * explicitly, so the intent reaches it without an intent filter.
     */
    static final String ACTION_STATUS_BAR = "com.ixvano.android.osv.action.STATUS_BAR";
}
