/*
 * Routes every outside event of the update app (named events, alarm IDs, notification taps, view
 * clicks, WAP push messages and policy changes) into one singleton and replays each one on a
 * single Handler, so all handling runs in post order. Each handler task first writes a request
 * type into the field object shared through SwupFlowManager.getField(), then calls a flow manager
 * method or asks for a screen, so flows and the screen logic can read why they were started.
 * Screens go through showScreenOrNotification, which compares priorities in UIManager before
 * posting the show. The class is also the flow manager's UI callback for foreground checks and
 * progress updates.
 */
package com.ixvano.android.osv.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.Constants;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.StatusBarManager;
import com.ixvano.android.osv.SystemUpdatePolicyManager;
import com.ixvano.android.osv.TimeHelper;
import com.ixvano.android.osv.controller.state.ABInstallFlow;
import com.ixvano.android.osv.controller.state.ConnectDmServerForDownloadFlow;
import com.ixvano.android.osv.controller.state.ConnectDmServerForInstallFlow;
import com.ixvano.android.osv.controller.state.DownloadFlow;
import com.ixvano.android.osv.controller.state.DownloadWaitingFlow;
import com.ixvano.android.osv.controller.state.IdleFlow;
import com.ixvano.android.osv.controller.state.InstallFlow;
import com.ixvano.android.osv.controller.state.InstallWaitingFlow;
import com.ixvano.android.osv.controller.state.RebootWaitingFlow;
import com.ixvano.android.osv.controller.state.ResumeWaitingFlow;
import com.ixvano.android.osv.controller.state.SendResultFlow;
import com.ixvano.android.osv.controller.state.SubUserIdleFlow;
import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.osv.ui.UIFactory;

import java.util.ArrayList;
import java.util.Date;

public class EventManager implements SwupFlowManager.UIEventCallback {
    public static final String KEY_AB_INSTALL_PROGRESS = "install_progress";
    public static final String KEY_ERROR_REASON = "error_reason";
    public static final String KEY_INSTALL_REQUIRED_TIME = "required_time";
    public static final String KEY_URL = "url";
    public static final String KEY_DISPLAY_SCREEN = "display_screen";
    public static final String KEY_DISPLAY_SCREEN_MAINACTIVITY = "display_screen_main_activity";
    public static final String KEY_DOWNLOAD_TIME = "download_time";
    public static final String KEY_INSTALL_TIME = "install_time";
    public static final String KEY_AB_INSTALL_STATUS = "install_status";

    /**
     * Result codes of showScreenOrNotification: the screen was posted for display, the caller may
     * post a notification instead, or the current screen blocks the request as well.
     */
    public static final int SCREEN_DISPLAYED = 0;
    public static final int NOTIFICATION_POSSIBLE = 1;
    public static final int NOTIFICATION_IMPOSSIBLE = 2;


    /**
     * Created when the class is initialized, so the field Handler below binds to the Looper of
     * that thread, and every posted task in this class runs on it.
     */
    private static EventManager sInstance = new EventManager();
    /**
     * Handed to every posted UIManager.show call. Toasts use the flow manager's own context
     * instead, which initFlow sets.
     */
    private Context mContext;
    @NonNull
    private SwupFlowManager mFlowManager = new SwupFlowManager(this);
    @NonNull
    private UIManager mUIManager = new UIManager();
    /**
     * Set to true when the home-key path asks for S56 because download consent is missing.
     * onDownloadGranted reads it to decide whether a ResumeWaitingFlow goes back to S4 first.
     */
    private boolean mIsNeedUserConsent = false;
    @NonNull
    private Handler mHandler = new Handler();

    /**
     * Get EventManager instance object.
     *
     * @return EventManager instance
     */
    public static EventManager getInstance() {
        return sInstance;
    }

    /**
     * set Context.
     *
     * @param context Context
     */
    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Get SwupFlowManager.
     *
     * @return SwupFlowManager
     */
    @NonNull
    public SwupFlowManager getSwupFlowManager() {
        return mFlowManager;
    }

    /**
     * Init Flow Manager.
     */
    public void initFlow(Context context, boolean isOwnerUser) {
        LogMgr.enter("");
        // The flow manager keeps its own context, separate from mContext. Flows run on the calling
        // thread, since the separate UI thread is turned off.
        mFlowManager.setContext(context);
        mFlowManager.setSeparateUIThread(false);
        // A sub user process gets only the sub user idle flow, and it is started here. The owner
        // process registers the full chain of flows but starts none of them, so a later startFlow
        // call with one of these codes is needed. Codes passed to startFlow must match these
        // strings exactly.
        if (!isOwnerUser) {
            LogMgr.logic("A99", "Is sub user process ?", "Yes");
            mFlowManager.addFlow("sub_user_idle", new SubUserIdleFlow());
            mFlowManager.startFlow("sub_user_idle");
        } else {
            LogMgr.logic("A99", "Is sub user process ?", "No");
            mFlowManager.addFlow("idle", new IdleFlow());
            mFlowManager.addFlow("connect_dm_server_for_download", new ConnectDmServerForDownloadFlow());
            mFlowManager.addFlow("download_waiting", new DownloadWaitingFlow());
            mFlowManager.addFlow("download", new DownloadFlow());
            mFlowManager.addFlow("resume_waiting", new ResumeWaitingFlow());
            mFlowManager.addFlow("install_waiting", new InstallWaitingFlow());
            mFlowManager.addFlow("connect_dm_server_for_install", new ConnectDmServerForInstallFlow());
            mFlowManager.addFlow("ab_install", new ABInstallFlow());
            mFlowManager.addFlow("reboot_waiting", new RebootWaitingFlow());
            mFlowManager.addFlow("send_result", new SendResultFlow());
        }
        LogMgr.exit("");
    }

    /**
     * Get UIManager.
     *
     * @return UIManager
     */
    @NonNull
    public UIManager getUIManager() {
        return mUIManager;
    }

    /**
     * Add top activity.
     *
     * @param activity Activity
     */
    public void addTopActivity(Activity activity) {
        mUIManager.addTopActivity(activity);
    }

    /**
     * Remove activity.
     *
     * @param activity Activity
     */
    public void removeActivity(Activity activity) {
        mUIManager.removeActivity(activity);
    }

    /**
     * Notify the resumed state to the UIManager.
     *
     * @param isResumed resumed state
     */
    public void notifyResumed(boolean isResumed) {
        mUIManager.notifyResumed(isResumed);
    }

    /**
     * Show Screen/Notification.
     *
     * @param requestId screen/notification id
     * @return result code
     */
    public int showScreenOrNotification(@NonNull final UIManager.ID requestId) {
        LogMgr.debug("called");
        return showScreenOrNotification(requestId, new Bundle());
    }


    /**
     * Show Screen/Notification.
     *
     * @param requestId screen/notification id
     * @param bundle    Bundle
     * @return result code
     */
    public int showScreenOrNotification(@NonNull final UIManager.ID requestId, @NonNull final Bundle bundle) {
        LogMgr.enter("");
        // While the screen is pinned, nothing is shown. The caller is told a notification is
        // possible, so the update can still reach the user through the status bar.
        if (DmcController.getInstance().getUtils().isScreenPinning()) {
            LogMgr.exit("SCREEN_PINNING");
            return NOTIFICATION_POSSIBLE;
        }
        // A user request skips the priority check. The show is posted, so SCREEN_DISPLAYED is
        // returned before the screen actually appears. Even when called from a handler task, the
        // show runs only after the current task ends.
        if (mFlowManager.getField().requestType == Constants.RequestType.USER_REQUEST) {
            // User requests are shown regardless of screen priority
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUIManager.show(mContext, requestId, bundle);
                }
            });
            LogMgr.exit("SCREEN_DISPLAYED");
            return SCREEN_DISPLAYED;
        }


        int requestPriority = mUIManager.getPriority(requestId);
        int currentPriority = mUIManager.getCurrentPriority();
        LogMgr.debug("requestPriority:currentPriority = " + requestPriority + ":" + currentPriority);
        // A request wins when its priority is equal to or greater than the current one. For
        // example, current 2 and request 3 posts the show. Current 3 and request 2 falls to the NG
        // list check.
        if (currentPriority <= requestPriority) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUIManager.show(mContext, requestId, bundle);
                }
            });
            LogMgr.exit("SCREEN_DISPLAYED");
            return SCREEN_DISPLAYED;
        } else {
            // If the screen now on display is in the request's NG list, even a notification is
            // refused. Otherwise the caller may post one.
            ArrayList<UIManager.ID> list = mUIManager.getNGList(requestId);
            if (list.contains(mUIManager.getScreenId())) {
                LogMgr.exit("NOTIFICATION_IMPOSSIBLE");
                return NOTIFICATION_IMPOSSIBLE;
            } else {
                LogMgr.exit("NOTIFICATION_POSSIBLE");
                return NOTIFICATION_POSSIBLE;
            }
        }
    }

    /**
     * Destroy all activity.
     */
    public void destroyAllActivity() {
        mUIManager.destroyAllActivity();
    }

    /**
     * Destroy Activity if needed.
     *
     * @param id ID
     */
    public void destroyActivityIfNeeded(UIManager.ID id) {
        LogMgr.debug("called ID : " + id);
        // Compares by reference with the current screen ID, so only the activity showing that
        // exact screen is destroyed. A null id matches only when no screen ID is set.
        if (mUIManager.getScreenId() == id) {
            LogMgr.debug("Destroy Activity");
            mUIManager.destroy();
        }
    }

    /**
     * Destroy Main Activity.
     */
    public void destroyMainActivity() {
        mUIManager.destroyMainActivity();
    }

    /**
     * Start Flow.
     *
     * @param flowCode flow code
     */
    public void startFlow(String flowCode) {
        mFlowManager.startFlow(flowCode);
    }

    /**
     * Event handler.
     *
     * @param id Event ID
     */
    public void eventHandler(@NonNull final String id) {
        LogMgr.enter("Event ID:" + id);
        // Passes a fresh Bundle to the posting overload, so the work still runs later on the
        // handler, not on the calling thread.
        eventHandler(id, new Bundle());
        LogMgr.exit("");
    }

    /**
     * Event handler with extra.
     *
     * @param id        Event ID
     * @param extraInfo Extra information
     */
    public void eventHandler(final String id, final Bundle extraInfo) {
        LogMgr.enter("Event ID:" + id);
        // All events are serialized on mHandler. The caller returns at once, and extraInfo is read
        // only when the task runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                eventHandlerTask(id, extraInfo);
            }
        });
        LogMgr.exit("");
    }

    private void eventHandlerTask(String id, Bundle extraInfo) {
        LogMgr.enter("Event id = " + id);
        switch (id) {
            case "user_request":
                // During screen pinning a user request is dropped, and the request type is left as
                // it was.
                if (DmcController.getInstance().getUtils().isScreenPinning()) {
                    LogMgr.exit("USER_REQUEST : Pinning Now");
                    return;
                }
                mFlowManager.getField().requestType = Constants.RequestType.USER_REQUEST;
                mFlowManager.onUserRequest(extraInfo);

                break;
            case "boot_complete":
                mFlowManager.getField().requestType = Constants.RequestType.ON_BOOT;
                mFlowManager.onBootCompleted(extraInfo);
                break;
            case "connected_network":
                mFlowManager.getField().requestType = Constants.RequestType.OTHER;
                mFlowManager.onNetworkConnected(extraInfo);
                break;
            case "permission_granted":
                // Open activities are closed only when an update policy is active. With
                // SYSTEM_UPDATE_POLICY_NONE they stay open while the flow manager handles the
                // grant.
                final int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
                if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                    destroyAllActivity();
                }
                mFlowManager.getField().requestType = Constants.RequestType.USER_REQUEST;
                mFlowManager.onRuntimePermissionsAllowed(extraInfo);
                break;
            case "permission_denied":
                mFlowManager.getField().requestType = Constants.RequestType.USER_REQUEST;
                // The request type is set before the policy check, so the flow manager sees
                // USER_REQUEST even though StatusBarManager.n14() may be called first. Activities
                // are always closed here, unlike in the granted case.
                int policyValue = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
                if (policyValue != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                    StatusBarManager.getInstance().n14();
                }
                destroyAllActivity();
                mFlowManager.onRuntimePermissionsDenied(extraInfo);
                break;
            case "owner_user_login":
                mFlowManager.getField().requestType = Constants.RequestType.OTHER;
                mFlowManager.onMainUserLogin(extraInfo);
                break;
            case "app_launch":
                mFlowManager.getField().requestType = Constants.RequestType.OTHER;
                // Checks the pending policy, not the current value that the permission cases read.
                int pendingPolicy = SystemUpdatePolicyManager.getInstance().getPendingPolicy();
                if (pendingPolicy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                    StatusBarManager.getInstance().n14();
                }
                mFlowManager.onApplicationLaunched(extraInfo);
                break;
            case "process_killed":
                mFlowManager.getField().requestType = Constants.RequestType.OTHER;
                mFlowManager.onProcessKilled(extraInfo);
                break;
            case "on_created":
                mFlowManager.getField().requestType = Constants.RequestType.USER_REQUEST;
                mFlowManager.onShowScreen(extraInfo);
                break;
            case "homekey":
                mFlowManager.getField().requestType = Constants.RequestType.OTHER;
                onHomeKeyEvent(extraInfo);
                break;
            case "battery_low":
                // Writes the error reason into the caller's bundle before the stop event. The
                // request type is left unchanged, as it is for dm_notification_off.
                extraInfo.putInt(KEY_ERROR_REASON, 16777216);
                mFlowManager.handleStopEvent(extraInfo);
                break;
            case "dm_notification_off":
                destroyMainActivity();
                mFlowManager.onNoticeSettingOFF(extraInfo);
                break;
            // Unknown event IDs are ignored, and the request type is not touched.
            default:
                break;
        }
        LogMgr.exit("");
    }

    /**
     * Timer event handler.
     *
     * @param id Alarm ID
     */
    public void timerEventHandler(final int id) {
        LogMgr.enter("Alarm ID:" + id);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                timerEventHandlerTask(id);
            }
        });
        LogMgr.exit("");

    }

    private void timerEventHandlerTask(int id) {
        LogMgr.enter("Alarm ID:" + id);
        Bundle extraInfo = new Bundle();
        // ALARM is the default request type. The cases for 104, 106, 107, 108 and 110 overwrite
        // it, while 105, 100, 121, 114, 115 and any unknown ID keep ALARM.
        mFlowManager.getField().requestType = Constants.RequestType.ALARM;
        switch (id) {
            case 104:
                mFlowManager.getField().requestType = Constants.RequestType.ALARM_SCHEDULED_DOWNLOAD;
                mFlowManager.onStartDownload(extraInfo);
                break;
            case 105:
                mFlowManager.onDoInstallTimerExpired(extraInfo);
                break;
            case 106:
                mFlowManager.getField().requestType = Constants.RequestType.ALARM_SCHEDULED_INSTALL;
                mFlowManager.onStartDmConnection(extraInfo);
                break;
            case 107:
                // When this app is already in front, the install starts as a user request.
                // Otherwise the foreground activity is removed first. If an APN change is needed,
                // or the screen is on and unlocked, the app is launched with S16 requested for the
                // main activity. Only a dark or locked screen with no APN change goes straight to
                // onStartInstall.
                if (DmcController.getInstance().getUtils().isMyApp()) {
                    mFlowManager.getField().requestType = Constants.RequestType.USER_REQUEST;
                    mFlowManager.onStartInstall(extraInfo);
                } else {
                    mFlowManager.getField().requestType = Constants.RequestType.OTHER;
                    getInstance().deleteForegroundActivity();
                    if (DmcController.getInstance().getUtils().isNeedApnChange() || (DmcController.getInstance().getUtils().isScreenOn() && !DmcController.getInstance().getUtils().isScreenLocked())) {
                        extraInfo.putSerializable(KEY_DISPLAY_SCREEN_MAINACTIVITY, UIManager.ID.S16);
                        mFlowManager.onApplicationLaunched(extraInfo);
                    } else {
                        mFlowManager.onStartInstall(extraInfo);
                    }
                }
                break;
            case 108:
                // Reboots at once when this app is in front, the screen is off, or the screen is
                // locked. Only an unlocked, lit screen showing another app gets the S64 screen
                // through an app launch instead.
                if (DmcController.getInstance().getUtils().isMyApp() || !DmcController.getInstance().getUtils().isScreenOn() || DmcController.getInstance().getUtils().isScreenLocked()) {
                    mFlowManager.getField().requestType = Constants.RequestType.USER_REQUEST;
                    mFlowManager.onStartReboot(extraInfo);
                } else {
                    mFlowManager.getField().requestType = Constants.RequestType.OTHER;
                    deleteForegroundActivity();
                    extraInfo.putSerializable(KEY_DISPLAY_SCREEN_MAINACTIVITY, UIManager.ID.S64);
                    mFlowManager.onApplicationLaunched(extraInfo);
                }
                break;
            case 110:
                mFlowManager.getField().requestType = Constants.RequestType.ON_BOOT;
                mFlowManager.onBootRetryTimerExpired(extraInfo);
                break;
            case 100:
                mFlowManager.onResumePollingTimerExpired(extraInfo);
                break;
            case 121:
                mFlowManager.onDoPollingTimerExpired(extraInfo);
                break;
            case 114:
                // Open activities are closed before the flow manager handles this timer.
                destroyAllActivity();
                mFlowManager.onResumeTimerExpired(extraInfo);
                break;
            case 115:
                mFlowManager.onMonthPollingTimerExpired(extraInfo);
                break;
            default:
                break;
        }
        LogMgr.exit("");
    }

    /**
     * Notification event handler.
     *
     * @param id Notification ID
     */
    public void notificationEventHandler(final int id) {
        LogMgr.enter("Notification ID:" + id);
        // Notification taps are posted like every other event, so they run in order with the other
        // handler tasks.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notificationEventHandlerTask(id);
            }
        });


        LogMgr.exit("");
    }

    private void notificationEventHandlerTask(int id) {
        LogMgr.enter("Notification ID:" + id);
        // n21 and n22 are only dismissed, and requestType is left unchanged.
        if (id == StatusBarManager.NOTIFICATION_ID_BY_N21 || id == StatusBarManager.NOTIFICATION_ID_BY_N22) {
            StatusBarManager.getInstance().deleteNotification(id);
            LogMgr.exit("");
            return;
        }


        Bundle extraInfo = new Bundle();
        mFlowManager.getField().requestType = Constants.RequestType.USER_REQUEST;
        // n14 is handled before the download consent check; n14ClickProcess does its own check
        // when the policy is 0.
        if (id == StatusBarManager.NOTIFICATION_ID_BY_N14) {
            n14ClickProcess(extraInfo);
            return;
        }

        // For every other notification, missing download consent shows S56 and stops, so none of
        // the cases below run until consent is given.
        if (!Settings.getInstance().isDownloadGranted()) {
            LogMgr.logic("D90", "Download is granted ?", "No");
            showScreenOrNotification(UIManager.ID.S56);
            LogMgr.exit("");
            return;
        } else {
            LogMgr.logic("D90", "Download is granted ?", "Yes");
        }
        switch (id) {
            case StatusBarManager.NOTIFICATION_ID_BY_N1:
                mFlowManager.onStartUpdate(extraInfo);
                break;
            // n2 and n4 lead to the same S4 screen with the stored error reason.
            case StatusBarManager.NOTIFICATION_ID_BY_N2:
                extraInfo.putInt(KEY_ERROR_REASON, Settings.getInstance().getErrorReason());
                getInstance().showScreenOrNotification(UIManager.ID.S4, extraInfo);
                break;
            case StatusBarManager.NOTIFICATION_ID_BY_N3:
                showScreenOrNotification(UIManager.ID.S5);
                break;
            case StatusBarManager.NOTIFICATION_ID_BY_N4:
                extraInfo.putInt(KEY_ERROR_REASON, Settings.getInstance().getErrorReason());
                getInstance().showScreenOrNotification(UIManager.ID.S4, extraInfo);
                break;
            // With a scheduled install timer enabled, S11 shows the stored install start time.
            // Otherwise S41 gets the stored error reason.
            case StatusBarManager.NOTIFICATION_ID_BY_N10:
                TimeHelper timeHelper = new TimeHelper();
                if (timeHelper.isEnableScheduledInstallTimer()) {
                    extraInfo.putLong(KEY_INSTALL_TIME,
                            Settings.getInstance().getInstallStartTime());
                    showScreenOrNotification(UIManager.ID.S11, extraInfo);
                } else {
                    extraInfo.putInt(KEY_ERROR_REASON,
                            Settings.getInstance().getErrorReason());
                    showScreenOrNotification(UIManager.ID.S41, extraInfo);
                }
                break;
            case StatusBarManager.NOTIFICATION_ID_BY_N11:
                extraInfo.putLong(KEY_INSTALL_TIME, Settings.getInstance().getInstallStartTime());
                showScreenOrNotification(UIManager.ID.S11, extraInfo);

                break;
            case StatusBarManager.NOTIFICATION_ID_BY_N9:
                extraInfo.putInt(KEY_ERROR_REASON, Settings.getInstance().getErrorReason());
                showScreenOrNotification(UIManager.ID.S41, extraInfo);
                break;
            case StatusBarManager.NOTIFICATION_ID_BY_N8:
                // Error reason 16 selects S26, and any other value selects S60. The stored reason
                // is then reset to -1, so it is not reused on a later tap.
                if (Settings.getInstance().getErrorReason() == 16) {
                    showScreenOrNotification(UIManager.ID.S26);
                } else {
                    showScreenOrNotification(UIManager.ID.S60);
                }
                Settings.getInstance().setErrorReason(-1);
                break;
            case StatusBarManager.NOTIFICATION_ID_BY_N17:
                int errorReason = Settings.getInstance().getErrorReason();
                // Only reasons 4 and 64 show a screen, S28 and S62 respectively. Any other reason
                // shows nothing, but the reset to -1 still happens.
                if (errorReason == 4) {
                    showScreenOrNotification(UIManager.ID.S28);
                } else if (errorReason == 64) {
                    showScreenOrNotification(UIManager.ID.S62);
                }
                Settings.getInstance().setErrorReason(-1);
                break;
            case StatusBarManager.NOTIFICATION_ID_BY_N18:
                showScreenOrNotification(UIManager.ID.S63);
                break;
            case StatusBarManager.NOTIFICATION_ID_BY_N16:
                // S9 receives the stored download time under KEY_DOWNLOAD_TIME.
                extraInfo.putLong(KEY_DOWNLOAD_TIME, Settings.getInstance().getDownloadTime());
                showScreenOrNotification(UIManager.ID.S9, extraInfo);
                break;
            case StatusBarManager.NOTIFICATION_ID_BY_N19:
                showScreenOrNotification(UIManager.ID.S64);
                break;
            default:
                break;
        }
        LogMgr.exit("");
    }


    /**
     * Handle on click.
     *
     * @param v View
     */
    public void onClick(@NonNull final View v) {
        onClick(v, new Bundle());
    }

    /**
     * on click.
     *
     * @param v           View
     * @param requestInfo request info
     */
    public void onClick(@NonNull final View v, @NonNull final Bundle requestInfo) {
        LogMgr.enter("");
        // The view and requestInfo are captured and used later on the handler. The click task
        // reads only the view's ID.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onClickTask(v, requestInfo);
            }
        });
        LogMgr.exit("");
    }

    private void onClickTask(View v, @NonNull Bundle requestInfo) {
        LogMgr.enter("");
        // A fresh bundle is built for flow calls and new screens. requestInfo from the screen is
        // read only where it carries a value, such as a selected time, or is passed through to a
        // description screen.
        Bundle bundle = new Bundle();
        mFlowManager.getField().requestType = Constants.RequestType.USER_REQUEST;
        switch (v.getId()) {
            case R.id.S4_DescriptionText:
                showScreenOrNotification(UIManager.ID.S52, requestInfo);
                break;
            case R.id.S4_ConfirmButton:
                // Confirm starts the download only from the download waiting, resume waiting or
                // download flows. In any other flow the tap does nothing.
                SwupFlow currentFlow = mFlowManager.getCurrent();
                if (currentFlow instanceof DownloadWaitingFlow || currentFlow instanceof ResumeWaitingFlow || currentFlow instanceof DownloadFlow) {
                    mFlowManager.onStartDownload(bundle);
                }
                break;
            case R.id.S4_DeferButton:
                mFlowManager.handlePostponeEvent(bundle);
                break;
            case R.id.S52_CloseButton:
                // Closing S52 reopens S4 with the stored error reason, the same way an n2 or n4
                // tap does.
                bundle.putInt(KEY_ERROR_REASON, Settings.getInstance().getErrorReason());
                showScreenOrNotification(UIManager.ID.S4, bundle);
                break;
            case R.id.S5_CancelButton:
                // Cancel stops the update with this fixed error reason through the same stop path
                // used by battery_low.
                bundle.putInt(KEY_ERROR_REASON, 268435456);
                mFlowManager.handleStopEvent(bundle);
                break;
            case R.id.S9_ScheduleChangeButton:
                bundle.putLong(KEY_DOWNLOAD_TIME, Settings.getInstance().getDownloadTime());
                showScreenOrNotification(UIManager.ID.S61, bundle);
                break;
            case R.id.S61_ButtonOK:
                mUIManager.destroy();
                // The screen is destroyed before the time is read. -1 means no time was chosen,
                // and then no timer or toast is set. For example, a selected value of
                // 1700000000000 ms becomes a Date for the download timer and is shown in the
                // toast.
                long selectTime = requestInfo.getLong(EventManager.KEY_DOWNLOAD_TIME, -1);
                if (selectTime != -1) {
                    TimeHelper timeHelper = new TimeHelper();
                    timeHelper.setDownloadTimer(new Date(selectTime));
                    LogMgr.logic("A72", "Set download timer");
                    UIFactory.showUpdateScheduledTimeToast(mFlowManager.getContext(), selectTime);
                }
                break;
            case R.id.S61_ButtonCancel:
                mUIManager.destroy();
                // Cancelling removes the download timer and records the current time as the popup
                // date in Settings.
                TimeHelper timeHelper = new TimeHelper();
                timeHelper.cancelDownloadTimer();
                Settings.getInstance().setPopupDateTime(System.currentTimeMillis());
                break;
            case R.id.S9_ConfirmButton:
                mUIManager.destroy();
                break;
            case R.id.S11_ButtonOK:
                mUIManager.destroy();
                break;
            case R.id.S11_ScheduleChangeButton:
                // S12 receives the stored install start time, so the change screen starts from the
                // current schedule.
                bundle.putLong(KEY_INSTALL_TIME, Settings.getInstance().getInstallStartTime());
                showScreenOrNotification(UIManager.ID.S12, bundle);
                break;
            case R.id.S12_ButtonOK:
                mUIManager.destroy();
                // Works like the S61 OK case, but the raw millisecond value goes to the scheduled
                // install timer. -1 again means nothing was selected.
                long installSelectTime = requestInfo.getLong(EventManager.KEY_INSTALL_TIME, -1);
                if (installSelectTime != -1) {
                    TimeHelper helper = new TimeHelper();
                    helper.setScheduledInstallTimer(installSelectTime);
                    LogMgr.logic("A80", "Set the install timer for fota");
                    UIFactory.showUpdateScheduledTimeToast(mFlowManager.getContext(), installSelectTime);
                }
                break;
            case R.id.S12_ButtonCancel:
                mUIManager.destroy();
                // Removes the scheduled install timer and stores the current time as the popup
                // date, as the S61 cancel case does.
                TimeHelper installTimeHelper = new TimeHelper();
                installTimeHelper.cancelScheduledInstallTimer();
                Settings.getInstance().setPopupDateTime(System.currentTimeMillis());
                break;
            case R.id.S16_ButtonOK:
                mFlowManager.onStartInstall(bundle);
                break;
            case R.id.S41_ConfirmButton:
                mFlowManager.onStartDmConnection(bundle);
                break;
            case R.id.S41_DeferButton:
                mFlowManager.handlePostponeEvent(bundle);
                break;
            case R.id.S41_DescriptionText:
                showScreenOrNotification(UIManager.ID.S46, requestInfo);
                break;
            case R.id.S46_ConfirmButton:
                mFlowManager.onStartDmConnection(bundle);
                break;
            case R.id.S26_ButtonExec:
                mFlowManager.onStartUpdate(bundle);
                break;
            case R.id.S28_ButtonOK:
                mUIManager.destroy();
                break;
            case R.id.S26_ButtonCancel:
                mUIManager.destroy();
                break;
            case R.id.S18_ButtonOK:
                mUIManager.destroy();
                break;
            case R.id.S16_ButtonCancel:
                mFlowManager.handlePostponeEvent(bundle);
                break;
            // Grant on S56 goes through the same consent handling as a home-key press while S56 is
            // on display.
            case R.id.S56_ButtonGrant:
                onDownloadGranted();
                break;
            case R.id.S54_PermissionButton:
                showScreenOrNotification(UIManager.ID.S55);
                break;
            case R.id.S64_ButtonReboot:
                mFlowManager.onStartReboot(bundle);
                break;
            case R.id.S64_ButtonCancel:
                // Unlike the other defer buttons, S64 cancel closes all activities before the
                // postpone event.
                destroyAllActivity();
                mFlowManager.handlePostponeEvent(bundle);
                break;
            case R.id.ErrorScreen_ButtonOK:
                mUIManager.destroy();
                break;
            default:
                break;
        }
        LogMgr.exit("");
    }

    /**
     * WAP Push receive.
     *
     * @param msg received message
     */
    public void onWapPushReceived(final byte[] msg) {
        LogMgr.enter("");
        // The message array is captured by reference and handed to the flow manager when the task
        // runs, with SERVER_REQUEST as the request type.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Bundle bundle = new Bundle();
                mFlowManager.getField().requestType = Constants.RequestType.SERVER_REQUEST;
                mFlowManager.onWapPushReceived(msg, bundle);
            }
        });
        LogMgr.exit("");
    }

    /**
     * Policy Changed.
     *
     * @param currentPolicyValue current policy value
     */
    public void onSystemUpdatePolicyChanged(final int currentPolicyValue) {
        LogMgr.enter("");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                SwupFlow flow = mFlowManager.getCurrent();
                // During an install, an AB install or reboot waiting, the policy timer is left
                // alone and notification N21 is kept. In any other flow the timer is reset, and a
                // change to SYSTEM_UPDATE_POLICY_NONE also removes N21. The flow manager gets the
                // change in every flow.
                if (!(flow instanceof InstallFlow) && !(flow instanceof ABInstallFlow) && !(flow instanceof RebootWaitingFlow)) {
                    SystemUpdatePolicyManager.getInstance().setSystemUpdatePolicyTimer();
                    if (currentPolicyValue == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
                        StatusBarManager.getInstance().deleteNotification(StatusBarManager.NOTIFICATION_ID_BY_N21);
                    }
                }
                Bundle bundle = new Bundle();
                mFlowManager.getField().requestType = Constants.RequestType.POLICY_CHANGED;
                mFlowManager.onSystemUpdatePolicyChanged(currentPolicyValue, bundle);
            }
        });
        LogMgr.exit("");
    }


    /**
     * Called by SwupFlowManager through the callback, directly on the caller's thread, since these
     * methods do not post to mHandler.
     */
    @Override
    public boolean isForeground() {
        return mUIManager.isForeground();
    }

    @Override
    public void updateDownloadProgress(int progress) {
        mUIManager.updateDownloadProgress(progress);
    }

    @Override
    public void updateAbInstallProgress(int progress, int statusCode) {
        mUIManager.updateAbInstallProgress(progress, statusCode);
    }

    private void onHomeKeyEvent(Bundle extraInfo) {
        LogMgr.enter("");
        // While a policy is pending, the home key does nothing.
        int policy = SystemUpdatePolicyManager.getInstance().getPendingPolicy();
        if (policy != SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            LogMgr.exit("");
            return;
        }
        UIManager.ID currentScreenId = null;
        // The main activity reports which screen it was showing. A null bundle, or a missing key,
        // leaves the ID null, so no screen-specific branch matches.
        if (extraInfo != null) {
            currentScreenId = (UIManager.ID) extraInfo.getSerializable(KEY_DISPLAY_SCREEN_MAINACTIVITY);
        }
        if (currentScreenId == UIManager.ID.S56) {
            mFlowManager.getField().requestType = Constants.RequestType.USER_REQUEST;
            onDownloadGranted();
            LogMgr.exit("");
            return;
        }
        TimeHelper timeHelper = new TimeHelper();
        SwupFlow swupFlow = mFlowManager.getCurrent();
        // A screen from UPDATE_NOTIFICATION_SCREEN_LIST is shown again unless a download or
        // install timer is scheduled, or the flow is connecting to the DM server for install.
        if (UIManager.UPDATE_NOTIFICATION_SCREEN_LIST.contains(currentScreenId)) {
            if (timeHelper.isEnableDownloadTimer() || timeHelper.isEnableScheduledInstallTimer()) {
                LogMgr.exit("Scheduled timer enabled");
                return;
            }
            if (swupFlow instanceof ConnectDmServerForInstallFlow) {
                LogMgr.exit("Wrong State");
                return;
            }
            // Show the screen that was displayed in the main activity again
            showScreenOrNotification(currentScreenId);
            LogMgr.exit("");
            return;
        }

        // With no screen to restore, the current flow picks the popup. The download flows show S4
        // and install waiting shows S41, each skipped while its own timer is set. Reboot waiting
        // shows S64 without a timer check. In every case the popup time must have expired, and
        // missing consent shows S56 instead.
        if (swupFlow instanceof DownloadWaitingFlow || swupFlow instanceof ResumeWaitingFlow || swupFlow instanceof DownloadFlow) {
            if (timeHelper.isEnableDownloadTimer()) {
                LogMgr.exit("Download timer enabled");
                return;
            }
            if (timeHelper.checkPopupTimeExpired()) {
                if (showDownloadGrantedScreenIfNeeded()) {
                    LogMgr.exit("show S56");
                    return;
                }
                showScreenOrNotification(UIManager.ID.S4);
            }
        } else if (swupFlow instanceof InstallWaitingFlow) {
            if (timeHelper.isEnableScheduledInstallTimer()) {
                LogMgr.exit("Install timer enabled");
                return;
            }
            if (timeHelper.checkPopupTimeExpired()) {
                if (showDownloadGrantedScreenIfNeeded()) {
                    LogMgr.exit("show S56");
                    return;
                }
                showScreenOrNotification(UIManager.ID.S41);
            }
        } else if (swupFlow instanceof RebootWaitingFlow) {
            if (timeHelper.checkPopupTimeExpired()) {
                if (showDownloadGrantedScreenIfNeeded()) {
                    LogMgr.exit("show S56");
                    return;
                }
                showScreenOrNotification(UIManager.ID.S64);
            }
        }


        LogMgr.exit("");
    }


    /**
     * Returns true after asking for S56 and marking that consent was needed, so the caller must
     * not show its own screen. Returns false when consent is already granted.
     */
    private boolean showDownloadGrantedScreenIfNeeded() {
        LogMgr.enter("");
        boolean isDownloadGranted = Settings.getInstance().isDownloadGranted();
        if (!isDownloadGranted) {
            LogMgr.debug("Not DownloadGranted. show S56");
            getInstance().showScreenOrNotification(UIManager.ID.S56);
            mIsNeedUserConsent = true;
            LogMgr.exit("");
            return true;
        }
        LogMgr.exit("");
        return false;
    }


    public void deleteNotificationIfNeeded() {
        LogMgr.enter("");

        // Removes the notification whose ID Settings last recorded, except N7 and N20, which stay
        // in the status bar.
        int id = Settings.getInstance().getShowNotificationId();
        LogMgr.debug("id = " + id);
        if (id == StatusBarManager.NOTIFICATION_ID_BY_N7 || id == StatusBarManager.NOTIFICATION_ID_BY_N20) {
            LogMgr.exit("");
            return;
        }
        StatusBarManager.getInstance().deleteNotification(id);
        LogMgr.exit("");
    }


    public void deleteBackgroundActivity() {
        LogMgr.enter("");
        mUIManager.deleteBackgroundActivity();
        LogMgr.exit("");
    }

    public void deleteForegroundActivity() {
        LogMgr.enter("");
        mUIManager.deleteForegroundActivity();
        LogMgr.exit("");
    }

    /**
     * With no update policy, a tap on n14 needs download consent, shown as S56, before the update
     * starts. With a policy set, the current flow picks the step: the idle flow starts the update,
     * resume waiting starts the download, and install waiting starts the DM connection. Any other
     * flow ignores the tap.
     */
    private void n14ClickProcess(Bundle extraInfo) {
        final int policy = SystemUpdatePolicyManager.getInstance().getSystemUpdatePolicyValue();
        if (policy == SystemUpdatePolicyManager.SYSTEM_UPDATE_POLICY_NONE) {
            if (!Settings.getInstance().isDownloadGranted()) {
                LogMgr.logic("D90", "Download is granted ?", "No");
                showScreenOrNotification(UIManager.ID.S56);
                return;
            } else {
                LogMgr.logic("D90", "Download is granted ?", "Yes");
            }
            mFlowManager.onStartUpdate(extraInfo);
        } else {
            SwupFlow flow = mFlowManager.getCurrent();
            if (flow instanceof IdleFlow) {
                mFlowManager.onStartUpdate(extraInfo);
            } else if (flow instanceof ResumeWaitingFlow) {
                mFlowManager.onStartDownload(extraInfo);
            } else if (flow instanceof InstallWaitingFlow) {
                mFlowManager.onStartDmConnection(extraInfo);
            }
        }
    }

    private void onDownloadGranted() {
        LogMgr.enter("");
        // The recorded notification is removed first, whichever branch follows.
        deleteNotificationIfNeeded();
        Bundle bundle = new Bundle();
        // When consent was asked for from the home-key path while a resume was waiting, S4 is
        // shown with error reason -1, and the consent event is not forwarded. In every other case
        // the flow manager handles the consent.
        if (mIsNeedUserConsent) {
            SwupFlow currentFlow = mFlowManager.getCurrent();
            LogMgr.debug("currentFlow = " + currentFlow);
            if (currentFlow instanceof ResumeWaitingFlow) {
                bundle.putInt(KEY_ERROR_REASON, -1);
                showScreenOrNotification(UIManager.ID.S4, bundle);
                LogMgr.exit("");
                return;
            }
        }
        mFlowManager.onHandleDownloadConsentEvent(bundle);
        LogMgr.exit("");
    }

}
