/*
 * Runs once per process start: sets up logging, checks its own package info, sets the HTTPS
 * protocol list, then calls initialize. initialize sets up the singleton managers and lifecycle
 * callbacks, then picks the flow EventManager starts. For the owner user it converts older
 * settings, maps old flow names and falls back to idle when the package version changed. It then
 * saves the version data before starting the flow. The error listener and initializeApplication
 * clear the UI, notifications, application state and the update result, then return to the idle
 * flow. The lifecycle handler keeps EventManager's activity records current and sends "app_launch"
 * when main screens stop while another app is in front.
 */
package com.ixvano.android.osv;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ixvano.android.common.util.CertTool;
import com.ixvano.android.common.util.DmcException;
import com.ixvano.android.common.util.ErrorHandler;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.common.util.UiThreadHandler;
import com.ixvano.android.common.util.ViewUtils;
import com.ixvano.android.osv.controller.EventManager;
import com.ixvano.android.osv.controller.SwupFlowManager;
import com.ixvano.android.osv.controller.UIManager;
import com.ixvano.android.osv.intro.IntroductionActivity;
import com.ixvano.android.osv.result.ShowResultActivity;
import com.ixvano.android.osv.setting.ApnManager;
import com.ixvano.android.osv.setting.FlowHelper;
import com.ixvano.android.osv.setting.OldSettingConverter;
import com.ixvano.android.osv.setting.OpenSourceLicenseActivity;
import com.ixvano.android.osv.setting.Settings;
import com.ixvano.android.osv.setting.SettingsActivity;

import java.util.Arrays;

/**
 * An application class.
 */
public class SwupApplication extends Application {

    private static final String TAG = "osv";
    /**
     * Set by initialize so a second call returns at once. It is set before the flow is chosen, not
     * after the flow starts.
     */
    private boolean init = false;

    @Override
    public void onCreate() {
        super.onCreate();

        LogMgr.setTag(TAG);
        // Both debug logging and logic logging follow the same DcmLog flag.
        LogMgr.setDebug(DcmLog.ENABLE_LOG_DEBUG);
        LogMgr.setLogic(DcmLog.ENABLE_LOG_DEBUG);

        /**
         * check the package info
         */
        try {
            // Failing to find this app's own package throws DmcException, so onCreate stops before
            // initialize runs.
            PackageInfo packageInfo =
                    this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            LogMgr.info("SwupApplication start (" + packageInfo.getLongVersionCode() + ", "
                    + packageInfo.versionName + ")");
        } catch (PackageManager.NameNotFoundException e) {
            LogMgr.warn("fatal error.", e);
            throw new DmcException("fatal error.", e);
        }
        LogMgr.info("common(20190704) libdmclientengine(20190704)");
        LogMgr.info("A/B:true");
        // Set before initialize so it is already in place when any component set up there opens a
        // connection.
        System.setProperty("https.protocols", "TLSv1.2,TLSv1.1,TLSv1");

        initialize();
    }

    private void initialize() {
        if (init) {
            return;
        }
        LogMgr.info("initialize.");

        // DmcController goes first because later steps call its getUtils() and getIpl(). Settings
        // is set up before any of its values are read or written below.
        DmcController.getInstance().initialize(this);
        Settings.getInstance().setup(this);
        StatusBarManager.getInstance().setup(this);
        PermissionManager.getInstance().setup(this);
        OsvMessageManager.getInstance().setup(this);

        UiThreadHandler.setup();
        EventManager.getInstance().setContext(getApplicationContext());
        DmcController.getInstance().getUtils().listenNetworkConnection(false);
        // Must run before isOwnerUser is called below, because isOwnerUser reads the context that
        // setup stores.
        SubUserMonitor.getInstance().setup(this);
        ApnManager.getInstance().setup(this);
        SystemUpdatePolicyManager.getInstance().setup(this);
        GenericBroadcastReceiver.setup(this);
        Settings.getInstance().setHomeKeyEnabled(false);
        registerActivityLifecycleCallbacks(new SwupLifecycleHandler());
        // Runs on every start, for owner and sub-user processes alike.
        ApnManager.getInstance().restoreFotaApn();

        LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");

        init = true;

        // isOwnerUser treats user serial number 0 as the owner. A sub-user process only calls
        // initFlow(false) and never starts a flow, installs the error listener or runs the version
        // checks.
        if (!SubUserMonitor.getInstance().isOwnerUser()) {
            LogMgr.logic("A99", "Is sub user process ?", "Yes");
            EventManager.getInstance().initFlow(this, false);

        } else {
            LogMgr.logic("A99", "Is sub user process ?", "No");
            EventManager.getInstance().initFlow(this, true);

            ErrorHandler.ErrorListener listener = new SwupErrorListener();
            ErrorHandler.setErrorListener(listener);

            CertTool.init(this);

            String flowName = Settings.getInstance().getCurrentFlow();
            String oldVersion = Settings.getInstance().getVersion();
            LogMgr.debug("APP Version old:" + oldVersion + ", new:" + Settings.VERSION);
            // The long version code is cast to int.
            int myVersionCode = getVersionCode(this);
            int preVersionCode = Settings.getInstance().getVersionCode();
            LogMgr.debug("APP Version Code old:" + preVersionCode + ", new:" + myVersionCode);
            // Convert settings left by an older version
            if (preVersionCode == Settings.INITIAL_VERSION_CODE && !Settings.getInstance().isNew()) {
                // Settings stored under VERSION_18s are left unconverted.
                if (!Settings.VERSION_18s.equals(oldVersion)) {
                    OldSettingConverter.getInstance().convertSetting(this);
                }
            }

            // Old flows listed in OLD_FLOW_CODE_LIST resume as reboot_waiting. Anything else is
            // reset to idle. The call uses initializeApplication(false) because startFlow(flowName) is
            // called at the end.
            if (preVersionCode == Settings.INITIAL_VERSION_CODE && !Settings.getInstance().isNew()) {
                // Applies only on the first start with version codes stored, when the settings are
                // not new. A flow in OLD_FLOW_CODE_LIST becomes reboot_waiting with the
                // application state kept. Any other flow becomes idle and the state is cleared
                // without starting idle yet.
                if (SwupFlowManager.FlowCode.OLD_FLOW_CODE_LIST.contains(flowName)) {
                    LogMgr.debug("Convert Flow:RebootWaitingFlow");
                    flowName = "reboot_waiting";
                } else {
                    LogMgr.debug("Convert Flow:IdleFlow");
                    flowName = "idle";
                    initializeApplication(this, false);
                }
                Settings.getInstance().setCurrentFlow(flowName);
            }
            LogMgr.debug("Restore Flow:" + flowName);

            Ipl ipl = DmcController.getInstance().getIpl();
            String pre = Settings.getInstance().getPreviousStartupPackageVersion();
            LogMgr.debug("Package Version Check: prev(" + pre + ") now(" + ipl.iplCfgGetPkgVersion() + ")");

            // For example, a stored package version "A", a current "B" and a current flow of
            // neither reboot_waiting nor idle gives idle with the state cleared. If the versions
            // match, or the flow is one of those two, the flow is kept.
            if (!pre.equals(ipl.iplCfgGetPkgVersion())) {
                if (!flowName.equals("reboot_waiting") && !flowName
                        .equals("idle")){
                    flowName = "idle";
                    initializeApplication(this, false);
                    Settings.getInstance().setCurrentFlow(flowName);
                    LogMgr.debug("Convert Flow:IdleFlow");
                }
            }

            // Saved after the comparisons above so they use the previous values. The next start
            // compares against these values.
            Settings.getInstance().setPreviousStartupPackageVersion(ipl.iplCfgGetPkgVersion());
            Settings.getInstance().setVersion(Settings.VERSION);
            Settings.getInstance().setVersionCode(myVersionCode);

            /*
            flow制御を開始
             */
            EventManager.getInstance().startFlow(flowName);
        }
    }

    /**
     * Both overloads reset the app to idle through initializeApplication. The Throwable form shows
     * no toast for SecurityException. The message form always shows the fatal-error toast.
     */
    private static class SwupErrorListener implements ErrorHandler.ErrorListener {

        @Override
        public void fatalError(Context context, Throwable cause) {
            LogMgr.error("fatal error SwupApplication.", cause);

            initializeApplication(context);

            if (cause instanceof SecurityException) {

                // nop

            } else {
                ViewUtils.showToast(
                        context,
                        context.getString(R.string.toast_msg_fatal_error));
            }

        }

        @Override
        public void fatalError(Context context, Object... msg) {
            LogMgr.error("fatal error SwupApplication. " + Arrays.toString(msg));

            initializeApplication(context);

            ViewUtils.showToast(
                    context,
                    context.getString(R.string.toast_msg_fatal_error));
        }
    }

    /**
     * The public entry always moves to the idle flow after clearing state.
     */
    public static void initializeApplication(Context applicationContext) {
        initializeApplication(applicationContext, true);
    }

    /**
     * Each step has its own try block, so a failure is logged and the remaining steps still run.
     */
    private static void initializeApplication(Context applicationContext, boolean isNeedChangeFlow) {
        LogMgr.debug("called. isNeedChangeFlow : " + isNeedChangeFlow);

        try {
            ProcessingUIHelper.getInstance().destroyActivity();
        } catch (Exception e) {
            LogMgr.warn("", e);
        }

        try {
            StatusBarManager.getInstance().deleteAllNotification();
        } catch (Exception e) {
            LogMgr.warn("", e);
        }

        try {
            FlowHelper flowHelper = new FlowHelper();
            flowHelper.initializeApplicationState();
        } catch (Exception e) {
            LogMgr.warn("", e);
        }

        try {
            Ipl ipl = DmcController.getInstance().getIpl();
            ipl.iplClearUpdateResult();
            LogMgr.logic("A16", "Clear the update result");
        } catch (Exception e) {
            LogMgr.warn("", e);
        }

        // initialize passes false because it calls startFlow itself at the end, so idle is not
        // started twice.
        if (isNeedChangeFlow) {
            //----- Move to Idle -----
            Settings.getInstance().setCurrentFlow("idle");
            EventManager.getInstance().startFlow("idle");
        }
    }

    @Override
    public void onTerminate() {
        LogMgr.debug("called.");
        super.onTerminate();

    }

    private static class SwupLifecycleHandler implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Any newly created activity first clears EventManager's background activity, then
            // becomes the top activity.
            LogMgr.debug("called. " + activity.getComponentName());
            EventManager.getInstance().deleteBackgroundActivity();
            EventManager.getInstance().addTopActivity(activity);

            // Only when the main activity has a screen id: "app_launch" is sent unless that id is
            // S56, and the foreground activity is deleted in either case.
            if (activity instanceof IntroductionActivity || activity instanceof ShowResultActivity) {
                UIManager.ID nowScreenId = EventManager.getInstance().getUIManager().getMainActivityScreenId();
                if (nowScreenId != null) {
                    if (nowScreenId != UIManager.ID.S56) {
                        sendOtherAppLaunch();
                    }
                    //-----Remove foreground activity -----
                    EventManager.getInstance().deleteForegroundActivity();
                }

            } else if (activity instanceof MainActivity) {
                EventManager.getInstance().getUIManager().deleteWrongStateScreen();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            LogMgr.debug("called. " + activity.getComponentName());
        }

        @Override
        public void onActivityResumed(Activity activity) {
            LogMgr.debug("called. " + activity.getComponentName());
            // Every activity reports resumed here and not resumed in onActivityPaused, so the flag
            // follows whichever activity is in front.
            EventManager.getInstance().notifyResumed(true);
            if (activity instanceof MainActivity) {
                UIManager.ID nowScreenId = EventManager.getInstance().getUIManager().getMainActivityScreenId();
                if (nowScreenId != null
                        && nowScreenId != UIManager.ID.S56) {
                    // The notification is deleted only when MainActivity resumes showing a screen
                    // other than S56.
                    EventManager.getInstance().deleteNotificationIfNeeded();
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            LogMgr.debug("called. " + activity.getComponentName());
            EventManager.getInstance().notifyResumed(false);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            LogMgr.enter("called. " + activity.getComponentName());
            // Only these three activities are checked, and only while isMyApp() is false. A null
            // main-activity screen id or S56 does nothing.
            if (activity instanceof MainActivity
                    || activity instanceof SettingsActivity
                    || activity instanceof OpenSourceLicenseActivity) {
                Utils utils = DmcController.getInstance().getUtils();
                if (!utils.isMyApp()) {
                    UIManager.ID nowScreenId = EventManager.getInstance().getUIManager().getMainActivityScreenId();
                    if (nowScreenId != null
                            && nowScreenId != UIManager.ID.S56) {
                        // The foreground activity is kept for S16 when the APN needs no change and
                        // has not been changed, or for S64 in any state. On S64, a changed APN is
                        // restored before returning.
                        if ((UIManager.ID.S16.equals(nowScreenId) && !utils.isNeedApnChange() && !ApnManager.getInstance().isApnChanged())
                                || UIManager.ID.S64.equals(nowScreenId)) {
                            LogMgr.debug("No delete foreground activity");
                            ApnManager apnManager = ApnManager.getInstance();
                            if (UIManager.ID.S64.equals(nowScreenId) && apnManager.isApnChanged()) {
                                apnManager.restoreFotaApn();
                                LogMgr.logic("A56", "Restore FOTA APN * Calls if D49 called before");
                            }
                            return;
                        }
                        // Any other screen sends "app_launch" before the foreground activity is
                        // deleted, so both screen ids are read while it still exists.
                        sendOtherAppLaunch();
                        EventManager.getInstance().deleteForegroundActivity();
                    }

                }
            }
            LogMgr.exit("");
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            LogMgr.debug("called. " + activity.getComponentName());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            LogMgr.debug("called. " + activity.getComponentName());
            // Drops the destroyed activity from EventManager's records.
            EventManager.getInstance().removeActivity(activity);
        }

        /**
         * Packs the current screen id and the main activity's screen id as serializable extras
         * under "display_screen" and "display_screen_main_activity" for the "app_launch" event.
         */
        private void sendOtherAppLaunch() {
            LogMgr.enter("");
            UIManager ui = EventManager.getInstance().getUIManager();
            UIManager.ID nowScreenId = ui.getScreenId();
            UIManager.ID mainActScreenId = ui.getMainActivityScreenId();
            LogMgr.debug("getScreenId = " + nowScreenId);
            LogMgr.debug("getMainActivityScreenId = " + mainActScreenId);
            Bundle param = new Bundle();
            param.putSerializable("display_screen", nowScreenId);
            param.putSerializable("display_screen_main_activity", mainActScreenId);
            EventManager.getInstance().eventHandler("app_launch", param);
            LogMgr.exit("");
        }
    }

    private static int getVersionCode(Context context) {
        LogMgr.enter("");
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo;
        // Stays 0 if the package is not found, so the method then returns 0.
        long longVersionCode = 0;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            longVersionCode = packageInfo.getLongVersionCode();
            LogMgr.debug("longVersionCode = " + longVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            LogMgr.error("Cannot get version code.", e);
        }
        // The cast keeps only the low 32 bits, so 4294967297 becomes 1.
        int ret = (int) longVersionCode;
        LogMgr.debug("return versionCode = " + ret);
        LogMgr.exit("");
        return ret;
    }
}
