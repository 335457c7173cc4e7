/*
 * Keeps a list of the app's live activities, treats the last one as the top, and maps screen IDs
 * either to a separate activity or to a fragment shown inside MainActivity. show() is the entry
 * point: it starts SettingsActivity or OpenSourceLicenseActivity, or it builds a fragment, records
 * its ID in mProcessingUiId and hands the fragment to ProcessingUIHelper. getScreenId,
 * getCurrentPriority and isForeground read that list and the recorded ID back.
 * deleteWrongStateScreen compares the recorded ID with the current SwupFlow from EventManager and
 * closes MainActivity when they disagree. Activities must be registered through addTopActivity and
 * removeActivity so that the list order matches what is on screen.
 */
package com.ixvano.android.osv.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.Ipl;
import com.ixvano.android.osv.MainActivity;
import com.ixvano.android.osv.OsvMessageManager;
import com.ixvano.android.osv.PermissionManager;
import com.ixvano.android.osv.ProcessingUIHelper;
import com.ixvano.android.osv.R;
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
import com.ixvano.android.osv.intro.IntroductionActivity;
import com.ixvano.android.osv.result.ShowResultActivity;
import com.ixvano.android.osv.setting.OpenSourceLicenseActivity;
import com.ixvano.android.osv.setting.SettingsActivity;
import com.ixvano.android.osv.ui.ConfirmDownloadOptionalFragment;
import com.ixvano.android.osv.ui.ConfirmDownloadWebViewFragment;
import com.ixvano.android.osv.ui.ConfirmScheduledDownloadFragment;
import com.ixvano.android.osv.ui.ConfirmScheduledDownloadTimeModificationFragment;
import com.ixvano.android.osv.ui.ConfirmScheduledInstallFragment;
import com.ixvano.android.osv.ui.ConfirmUpdateAtTimeComeFragment;
import com.ixvano.android.osv.ui.ConfirmUpdateNowFragment;
import com.ixvano.android.osv.ui.ConfirmUpdateNowWebViewFragment;
import com.ixvano.android.osv.ui.ConnectingFragment;
import com.ixvano.android.osv.ui.DownloadGrantedFragment;
import com.ixvano.android.osv.ui.DownloadProgressFragment;
import com.ixvano.android.osv.ui.InstallProgressFragment;
import com.ixvano.android.osv.ui.RebootWaitingFragment;
import com.ixvano.android.osv.ui.ScheduledInstallTimeModificationFragment;
import com.ixvano.android.osv.ui.UIFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class UIManager {
    /**
     * Activities in registration order; getTopActivity treats the last element as the one on top,
     * and addTopActivity keeps duplicates out.
     */
    @NonNull
    private List<Activity> mActivities = new ArrayList<>();

    /**
     * Net count of resume notifications from notifyResumed; it has no floor, so an unmatched false
     * call drives it below zero.
     */
    private int mResumedCount = 0;

    /**
     * Last known A/B install progress and status, starting at 0 and INSTALLING;
     * updateAbInstallProgress always overwrites them, and getFragment reuses them so a rebuilt S63
     * fragment starts from the latest values.
     */
    private int mAbInstallProgress = 0;
    private int mAbStatusCode = Ipl.IplUpdateStatusConstants.INSTALLING;

    /**
     * Screen ranks in ascending order; getPriority yields 50, 70 or 80 and getCurrentPriority
     * yields 0 when no screen is known.
     */
    private static class Priority {
        // Priority (Ascending order)
        private static final int SCREEN_PRIORITY_0 = 0;
        private static final int SCREEN_PRIORITY_50 = 50;
        private static final int SCREEN_PRIORITY_70 = 70;
        private static final int SCREEN_PRIORITY_75 = 75;
        private static final int SCREEN_PRIORITY_80 = 80;
        private static final int SCREEN_PRIORITY_100 = 100;
    }

    /**
     * IDs that show() routes to OpenSourceLicenseActivity instead of a fragment.
     */
    private static final List<ID> OPEN_SOURCE_LICENSE_ACTIVITY_LIST;

    static {
        List<ID> list = new ArrayList<>();
        list.add(ID.S59);
        OPEN_SOURCE_LICENSE_ACTIVITY_LIST = Collections.unmodifiableList(list);
    }

    /**
     * IDs that show() routes to SettingsActivity; getScreenId reports all of them back as S42,
     * because it maps by activity class only.
     */
    private static final List<ID> SETTINGS_ACTIVITY_LIST;

    static {
        List<ID> list = new ArrayList<>();
        list.add(ID.S42);
        list.add(ID.S48);
        list.add(ID.S49);
        SETTINGS_ACTIVITY_LIST = Collections.unmodifiableList(list);
    }

    /**
     * IDs that show() only logs; getScreenId reports S43 whenever a ShowResultActivity is on top.
     */
    private static final List<ID> SHOW_RESULT_ACTIVITY_LIST;

    static {
        List<ID> list = new ArrayList<>();
        list.add(ID.S23);
        list.add(ID.S43);
        SHOW_RESULT_ACTIVITY_LIST = Collections.unmodifiableList(list);
    }

    /**
     * IDs that show() only logs; getScreenId reports S44 whenever an IntroductionActivity is on
     * top.
     */
    private static final List<ID> INTRODUCTION_ACTIVITY_LIST;

    static {
        List<ID> list = new ArrayList<>();
        list.add(ID.S22);
        list.add(ID.S44);
        list.add(ID.S47);
        INTRODUCTION_ACTIVITY_LIST = Collections.unmodifiableList(list);
    }

    /**
     * Checked before the priority-70 list in getPriority, so an ID here ranks 80.
     */
    private static final List<ID> PRIORITY_80_SCREEN_LIST;

    static {
        List<ID> list = new ArrayList<>();
        list.add(ID.S56);
        PRIORITY_80_SCREEN_LIST = Collections.unmodifiableList(list);
    }

    /**
     * Screens ranked 70; any ID in neither priority list ranks 50.
     */
    private static final List<ID> PRIORITY_70_SCREEN_LIST;

    static {
        List<ID> list = new ArrayList<>();
        list.add(ID.S4);
        list.add(ID.S16);
        list.add(ID.S20);
        list.add(ID.S26);
        list.add(ID.S28);
        list.add(ID.S41);
        list.add(ID.S46);
        list.add(ID.S52);
        list.add(ID.S60);
        list.add(ID.S62);
        list.add(ID.S63);
        list.add(ID.S64);
        PRIORITY_70_SCREEN_LIST = Collections.unmodifiableList(list);
    }

    /**
     * Public for other classes; each of its three IDs also appears in the priority-70 list.
     */
    public static final List<ID> UPDATE_NOTIFICATION_SCREEN_LIST;

    static {
        List<ID> list = new ArrayList<>();
        list.add(ID.S4);
        list.add(ID.S41);
        list.add(ID.S64);
        UPDATE_NOTIFICATION_SCREEN_LIST = Collections.unmodifiableList(list);
    }

    /**
     * Public set of screen IDs read by other classes.
     */
    public static final List<ID> KEEP_LCD_SCREEN_LIST;

    static {
        List<ID> list = new ArrayList<>();
        list.add(ID.S3);
        list.add(ID.S20);
        KEEP_LCD_SCREEN_LIST = Collections.unmodifiableList(list);
    }

    /**
     * ID of the fragment last placed in MainActivity by show(); deleteForegroundActivity and
     * deleteWrongStateScreen reset it to null, while destroyMainActivity and destroyAllActivity
     * leave it set.
     */
    @Nullable
    private ID mProcessingUiId;

    /**
     * Resolves the top activity to an ID. MainActivity yields the recorded fragment ID, which may
     * be null, and the other known activities yield one fixed ID each. An unknown activity or an
     * empty list yields null.
     */
    @Nullable
    public ID getScreenId() {
        LogMgr.enter("");

        Activity activity = getTopActivity();

        if (activity == null) {
            LogMgr.exit("return null");
            return null;
        }

        ID id = null;
        if (activity instanceof MainActivity) {
            id = mProcessingUiId;
        } else if (activity instanceof SettingsActivity) {
            id = ID.S42;
        } else if (activity instanceof IntroductionActivity) {
            id = ID.S44;
        } else if (activity instanceof ShowResultActivity) {
            id = ID.S43;
        } else if (activity instanceof OpenSourceLicenseActivity) {
            id = ID.S59;
        } else {
            // do nothing
        }

        LogMgr.exit("id = " + id);
        return id;
    }

    /**
     * Unlike getScreenId, this scans the whole list, so it still returns the fragment ID while
     * MainActivity is covered by another activity.
     */
    public ID getMainActivityScreenId() {
        LogMgr.enter("");

        for (Activity activity : mActivities) {

            if (activity instanceof MainActivity) {
                LogMgr.exit("id = " + mProcessingUiId);
                return mProcessingUiId;
            }
        }
        LogMgr.exit("id = " + null);
        return null;
    }

    /**
     * Appends only when the activity is absent, so a re-added activity is not moved to the end:
     * after adding A, B and then A again, the top is still B.
     */
    void addTopActivity(Activity activity) {
        LogMgr.enter("");

        if (!mActivities.contains(activity)) {
            mActivities.add(activity);
        }

        LogMgr.exit("");
    }

    void removeActivity(Activity activity) {
        LogMgr.enter("");

        if (mActivities.contains(activity)) {
            mActivities.remove(activity);
        }

        LogMgr.exit("");
    }


    /**
     * Returns the most recently appended activity, or null when none are registered.
     */
    @Nullable
    private Activity getTopActivity() {
        int activitySize = mActivities.size();
        if (activitySize <= 0) {
            LogMgr.trace("No Activities");
            return null;
        }

        return mActivities.get(activitySize - 1);
    }

    /**
     * Builds the fragment for a MainActivity screen, reading its parameters from extras. A missing
     * key gives Bundle's default of 0 or null. IDs without a case, such as S22 or S42, return
     * null, and show() then changes nothing.
     */
    @Nullable
    private Fragment getFragment(ID id, @NonNull Bundle extras) {
        LogMgr.enter("id = " + id);

        Fragment fragment = null;

        switch (id) {
            case S3: {
                fragment = new ConnectingFragment();
            }
            break;
            case S4: {
                // Combines the message text from OsvMessageManager with the error reason passed in
                // extras.
                fragment = new ConfirmDownloadOptionalFragment().setDownloadTextReason(OsvMessageManager.getInstance().getDownloadMessage(), extras.getInt(EventManager.KEY_ERROR_REASON));
            }
            break;
            case S5: {
                fragment = new DownloadProgressFragment();
            }
            break;
            case S9: {
                fragment = new ConfirmScheduledDownloadFragment().setDownloadTime(extras.getLong(EventManager.KEY_DOWNLOAD_TIME));
            }
            break;
            case S11: {
                fragment = new ConfirmScheduledInstallFragment().setInstallTime(extras.getLong(EventManager.KEY_INSTALL_TIME));
            }
            break;
            case S12: {
                fragment = new ScheduledInstallTimeModificationFragment().setInstallTime(extras.getLong(EventManager.KEY_INSTALL_TIME));
            }
            break;
            case S16: {
                fragment = new ConfirmUpdateAtTimeComeFragment().setUpdateTime(extras.getString(EventManager.KEY_INSTALL_REQUIRED_TIME));
            }
            break;
            case S18: {
                fragment = UIFactory.createOsvNotNeededFragment();
            }
            break;
            case S20: {
                fragment = UIFactory.createInstallingFragment();
            }
            break;
            // show() routes S23 and S43 through SHOW_RESULT_ACTIVITY_LIST first, so these two
            // cases are never reached from show().
            case S23: {
                fragment = UIFactory.createFragment(R.layout.update_failed, false);
            }
            break;
            case S24: {
                fragment = UIFactory.createUpdateErrorMessageFragment(extras.getInt(EventManager.KEY_ERROR_REASON));
            }
            break;
            case S26: {
                fragment = UIFactory.createOsvRetryFumoFragment();
            }
            break;
            case S28: {
                fragment = UIFactory.createOsvRetryFumoLater();
            }
            break;
            case S35: {
                // Passes a fixed error code to UIFactory.
                fragment = UIFactory.createErrorMessageFragment(32768);
            }
            break;
            case S41: {
                fragment = new ConfirmUpdateNowFragment().setInstallMessageReason(OsvMessageManager.getInstance().getInstallMessage(), extras.getInt(EventManager.KEY_ERROR_REASON));
            }
            break;
            case S43: {
                fragment = UIFactory.createFragment(R.layout.update_result_for_fota, false);
            }
            break;
            case S46: {
                // This case and S52 return straight away, so they log their own exit instead of
                // reaching the shared one at the bottom.
                String url = extras.getString(EventManager.KEY_URL);
                ConfirmUpdateNowWebViewFragment confirmUpdateNowWebViewFragment = new ConfirmUpdateNowWebViewFragment();
                confirmUpdateNowWebViewFragment.setUrl(url);
                LogMgr.exit("");
                return confirmUpdateNowWebViewFragment;
            }
            case S52: {
                String url = extras.getString(EventManager.KEY_URL);
                ConfirmDownloadWebViewFragment confirmDownloadWebViewFragment = new ConfirmDownloadWebViewFragment();
                confirmDownloadWebViewFragment.setUrl(url);
                LogMgr.exit("");
                return confirmDownloadWebViewFragment;
            }
            case S54: {
                fragment = new PermissionManager.PermissionFragment();
            }
            break;
            case S56: {
                fragment = new DownloadGrantedFragment();
            }
            break;
            case S58: {
                fragment = UIFactory.createErrorMessageFragment(-536870912);
            }
            break;
            case S60: {
                fragment = UIFactory.createExistsPackagePathFragment();
            }
            break;
            case S61: {
                fragment = new ConfirmScheduledDownloadTimeModificationFragment().setDownloadTime(extras.getLong(EventManager.KEY_DOWNLOAD_TIME));
            }
            break;
            case S62: {
                fragment = UIFactory.createPackageErrorFragment();
            }
            break;
            case S63: {
                fragment = new InstallProgressFragment();
                // The cache is replaced only when both keys are present. If extras carry only the
                // progress, both cached values stay as set by the last updateAbInstallProgress
                // call.
                if (extras.containsKey(EventManager.KEY_AB_INSTALL_PROGRESS) && extras.containsKey(EventManager.KEY_AB_INSTALL_STATUS)) {
                    mAbInstallProgress = extras.getInt(EventManager.KEY_AB_INSTALL_PROGRESS);
                    mAbStatusCode = extras.getInt(EventManager.KEY_AB_INSTALL_STATUS);
                }
                ((InstallProgressFragment) fragment).setStatus(mAbStatusCode, mAbInstallProgress);
            }
            break;
            case S64: {
                fragment = new RebootWaitingFragment();
            }
            break;
        }
        LogMgr.exit("");
        return fragment;
    }

    /**
     * Checks the 80 list before the 70 list; every other ID, including activity IDs such as S42,
     * falls back to 50.
     */
    int getPriority(ID id) {
        LogMgr.enter("");
        int priority = 0;

        if (PRIORITY_80_SCREEN_LIST.contains(id)) {
            priority = Priority.SCREEN_PRIORITY_80;
        } else if (PRIORITY_70_SCREEN_LIST.contains(id)) {
            priority = Priority.SCREEN_PRIORITY_70;
        } else {
            priority = Priority.SCREEN_PRIORITY_50;
        }

        LogMgr.exit("");
        return priority;
    }

    /**
     * Returns 0 when there is no top activity or MainActivity has no recorded screen. With
     * SettingsActivity on top, the result is S42 and then 50.
     */
    int getCurrentPriority() {
        LogMgr.enter("");

        ID id = getScreenId();

        if (id == null) {
            LogMgr.exit("");
            return Priority.SCREEN_PRIORITY_0;
        }
        LogMgr.exit("");
        return getPriority(id);
    }

    /**
     * Picks the route by list membership in a fixed order; anything in none of the four lists
     * becomes a MainActivity fragment.
     */
    public void show(@NonNull Context context, @NonNull ID id, @NonNull Bundle extras) {
        LogMgr.debug("ID : " + id);

        // Activity
        if (OPEN_SOURCE_LICENSE_ACTIVITY_LIST.contains(id)) {
            Intent licenseIntent = new Intent(context, OpenSourceLicenseActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required by Android when the context passed in is not an
            // Activity.
            licenseIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(licenseIntent);
        } else if (SETTINGS_ACTIVITY_LIST.contains(id)) {
            Intent startSettingIntent = new Intent(context, SettingsActivity.class);
            startSettingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(startSettingIntent);
        } else if (SHOW_RESULT_ACTIVITY_LIST.contains(id)) {
            LogMgr.debug("No case", id);
        } else if (INTRODUCTION_ACTIVITY_LIST.contains(id)) {
            LogMgr.debug("No case", id);
        } else {
            // MainActivity
            Fragment fragment = getFragment(id, extras);

            // With no fragment for this ID, the recorded screen and the displayed fragment stay as
            // they were.
            if (fragment != null) {
                // The ID is recorded before the hand-off, so getScreenId already reports the new
                // screen while ProcessingUIHelper brings the activity forward.
                mProcessingUiId = id;
                ProcessingUIHelper.getInstance().setFragment(fragment);
                ProcessingUIHelper.getInstance().foregroundActivity();
            }
        }
        LogMgr.exit("");
    }

    /**
     * True counts a resume and false counts a pause; no bound is checked.
     */
    void notifyResumed(boolean start) {
        LogMgr.enter("");
        if (start) {
            mResumedCount++;
        } else {
            mResumedCount--;
        }
        LogMgr.exit("");
    }

    /**
     * True if any registered activity counts as visible UI: SettingsActivity,
     * OpenSourceLicenseActivity, or MainActivity showing anything but S56. A MainActivity with a
     * null screen ID also counts, because null differs from S56. Intro and result activities never
     * count.
     */
    boolean isForeground() {
        LogMgr.enter("");

        for (Activity activity : mActivities) {
            LogMgr.debug("activity : " + activity.getComponentName());
            if (activity instanceof MainActivity) {
                if (getMainActivityScreenId() != ID.S56) {
                    LogMgr.exit("");
                    return true;
                }
            } else if (activity instanceof SettingsActivity) {
                LogMgr.exit("");
                return true;
            } else if (activity instanceof OpenSourceLicenseActivity) {
                LogMgr.exit("");
                return true;
            }
        }
        LogMgr.exit("");
        return false;
    }

    /**
     * Asks each activity to close, then empties the list in one step so the loop never modifies
     * it; mProcessingUiId is kept.
     */
    void destroyAllActivity() {
        LogMgr.enter("");

        for (Activity activity : mActivities) {
            destroyInternal(activity);
        }

        mActivities.clear();

        LogMgr.exit("");
    }

    /**
     * Closes only the top activity and leaves the list unchanged.
     */
    void destroy() {
        LogMgr.enter("");

        Activity activity = getTopActivity();
        if (activity == null) {
            LogMgr.exit("");
            return;
        }

        destroyInternal(activity);
        LogMgr.exit("");
    }

    /**
     * Handles only the first MainActivity. Removing inside the for-each is followed by an
     * immediate break, so the iterator never advances past the change and no
     * ConcurrentModificationException occurs.
     */
    void destroyMainActivity() {
        LogMgr.enter("");
        for (Activity activity : mActivities) {
            if (activity instanceof MainActivity) {
                destroyInternal(activity);
                mActivities.remove(activity);
                break;
            }
        }
        LogMgr.exit("");
    }

    /**
     * Closes and removes every activity except MainActivity, SettingsActivity and
     * OpenSourceLicenseActivity.
     */
    void deleteBackgroundActivity() {
        LogMgr.enter("");

        Iterator<Activity> iterator = mActivities.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            LogMgr.debug("activity : " + activity.getComponentName());
            if (activity instanceof MainActivity) {
                continue;
            } else if (activity instanceof SettingsActivity) {
                continue;
            } else if (activity instanceof OpenSourceLicenseActivity) {
                continue;
            } else {
                destroyInternal(activity);
                // The iterator's own remove is used because the loop goes on after a removal.
                iterator.remove();
                continue;
            }
        }

        LogMgr.exit("");
    }

    /**
     * Closes the first activity in list order that is neither IntroductionActivity nor
     * ShowResultActivity; this is the oldest match, not necessarily the top one. The recorded
     * screen ID is cleared whatever type was closed.
     */
    void deleteForegroundActivity() {
        LogMgr.enter("");

        for (Activity activity : mActivities) {
            if (activity instanceof IntroductionActivity) {
                continue;
            } else if (activity instanceof ShowResultActivity) {
                continue;
            } else {
                destroyInternal(activity);
                mActivities.remove(activity);

                mProcessingUiId = null;
                break;
            }
        }

        LogMgr.exit("");
    }

    /**
     * Checks whether the screen in the first registered MainActivity still fits the current update
     * flow, and closes it if not.
     */
    public void deleteWrongStateScreen() {
        LogMgr.enter("");

        for (Activity activity : mActivities) {
            if (activity instanceof MainActivity == false) {
                LogMgr.debug("not MainActivity. Activity is " + activity.getComponentName().getClassName());
                continue;
            }

            LogMgr.debug("find MainActivity");

            // Showing Screen is Empty
            if (mProcessingUiId == null) {
                break;
            }
            LogMgr.debug("Showing Screen id = " + mProcessingUiId);

            // Check current flow status
            SwupFlow currentSwupFlow = EventManager.getInstance().getSwupFlowManager().getCurrent();
            LogMgr.debug("CurrentFlow is " + currentSwupFlow.getClass().getName());

            // True means the screen does not match the flow and MainActivity must go.
            boolean ret = checkState(currentSwupFlow);

            LogMgr.debug("MainActivity is in need of delete? " + ret);
            // Removal inside the for-each is safe here only because the break below follows at
            // once.
            if (ret) {
                // Destroy MainActivity
                destroyInternal(activity);
                mActivities.remove(activity);
                mProcessingUiId = null;
            }
            break;
        }

        LogMgr.exit("");
    }

    /**
     * Returns false to keep the screen and true to close it. Each case lists the flows in which
     * its screen is valid; a case that finds no match breaks out to true, and so does any ID
     * without a case. For example, S5 while the flow is IdleFlow gives true.
     */
    private boolean checkState(SwupFlow currentSwupFlow) {
        LogMgr.debug("called");

        // mProcessingUiId is non-null here, because the only caller returns early when it is null.
        switch (mProcessingUiId) {
            case S3: {
                if (currentSwupFlow instanceof IdleFlow || currentSwupFlow instanceof ConnectDmServerForDownloadFlow || currentSwupFlow instanceof DownloadFlow) {
                    LogMgr.debug("Match State");
                    return false;
                }
            }
            break;
            case S9:
            case S61: {
                if (currentSwupFlow instanceof DownloadWaitingFlow) {
                    LogMgr.debug("Match State");
                    return false;
                }
            }
            break;
            case S4:
            case S52: {
                if (currentSwupFlow instanceof DownloadWaitingFlow || currentSwupFlow instanceof ResumeWaitingFlow || currentSwupFlow instanceof DownloadFlow) {
                    LogMgr.debug("Match State");
                    return false;
                }
            }
            break;
            case S5: {
                if (currentSwupFlow instanceof DownloadFlow) {
                    LogMgr.debug("Match State");
                    return false;
                }
            }
            break;
            case S16: {
                if (currentSwupFlow instanceof ConnectDmServerForInstallFlow) {
                    LogMgr.debug("Match State");
                    return false;
                }
            }
            break;
            case S18: {
                if (currentSwupFlow instanceof IdleFlow || currentSwupFlow instanceof ConnectDmServerForDownloadFlow) {
                    LogMgr.debug("Match State");
                    return false;
                }
            }
            break;
            case S11:
            case S12: {
                if (currentSwupFlow instanceof InstallWaitingFlow) {
                    LogMgr.debug("Match State");
                    return false;
                }
            }
            break;
            case S41:
            case S46: {
                if (currentSwupFlow instanceof InstallWaitingFlow) {
                    LogMgr.debug("Match State");
                    return false;
                }
            }
            break;
            case S20: {
                if (currentSwupFlow instanceof ConnectDmServerForInstallFlow || currentSwupFlow instanceof InstallFlow || currentSwupFlow instanceof ABInstallFlow) {
                    LogMgr.debug("Match State");
                    return false;
                }
            }
            break;
            case S63: {
                if (currentSwupFlow instanceof ABInstallFlow) {
                    LogMgr.debug("Match State");
                    return false;
                }
            }
            break;
            case S64: {
                if (currentSwupFlow instanceof RebootWaitingFlow) {
                    LogMgr.debug("Match State");
                    return false;
                }
            }
            break;
            case S26: {
                if (currentSwupFlow instanceof IdleFlow) {
                    LogMgr.debug("Match State");
                    return false;
                }
            }
            break;
            // These screens are kept whatever the current flow is.
            case S56:
            case S55:
            case S35:
            case S60:
            case S62:
            case S54:
            case S24:
            case S58:
            case S28: {
                LogMgr.debug("No need to check Screen");
                return false;
            }
        }
        return true;
    }

    /**
     * Dispatches the close by activity type: MainActivity goes through ProcessingUIHelper and the
     * others through their static destroyActivity. OpenSourceLicenseActivity and unknown types are
     * left open. mActivities is not touched, so callers remove entries themselves.
     */
    private void destroyInternal(Activity activity) {
        LogMgr.enter("");

        if (activity instanceof MainActivity) {
            ProcessingUIHelper.getInstance().destroyActivity();
        } else if (activity instanceof SettingsActivity) {
            SettingsActivity.destroyActivity();
        } else if (activity instanceof IntroductionActivity) {
            IntroductionActivity.destroyActivity();
        } else if (activity instanceof ShowResultActivity) {
            ShowResultActivity.destroyActivity();
        } else {
            //do nothing
        }

        LogMgr.exit("");
    }

    /**
     * Returns a new mutable list on every call. S4 gives [S56]; S5, S16, S26, S41 and S60 give
     * [S4, S56]; S28, S62, S63 and S64 give [S41, S4, S56]; every other ID gives an empty list.
     */
    ArrayList<ID> getNGList(@NonNull ID id) {
        LogMgr.enter("id = " + id);

        ArrayList<ID> ngList = new ArrayList<>();

        switch (id) {
            case S4: {
                ngList.add(ID.S56);
                LogMgr.exit("");
                return ngList;
            }

            case S5:
            case S16:
            case S26:
            case S41:
            case S60: {
                ngList.add(ID.S4);
                ngList.add(ID.S56);
                LogMgr.exit("");
                return ngList;
            }

            case S28:
            case S62:
            case S63:
            case S64: {
                ngList.add(ID.S41);
                ngList.add(ID.S4);
                ngList.add(ID.S56);
                LogMgr.exit("");
                return ngList;
            }
        }

        LogMgr.exit("");
        return ngList;
    }

    /**
     * Forwards the progress only when MainActivity is on top and its current fragment is a
     * DownloadProgressFragment; otherwise the value is dropped and not cached.
     */
    void updateDownloadProgress(int progress) {
        Activity activity = getTopActivity();

        if (activity == null || activity instanceof MainActivity == false) {
            LogMgr.debug("No Update Progress Activity");
            return;
        }

        Fragment fragment = ProcessingUIHelper.getInstance().getFragment();

        if (fragment == null || fragment instanceof DownloadProgressFragment == false) {
            LogMgr.debug("No Update Progress Fragment");
            return;
        }

        ((DownloadProgressFragment) fragment).updateProgressBarScreen(progress);
    }

    /**
     * The cache is written before the visibility checks, so even a dropped update reaches the next
     * S63 fragment that getFragment builds.
     */
    void updateAbInstallProgress(int progress, int statusCode) {
        mAbInstallProgress = progress;
        mAbStatusCode = statusCode;

        Activity activity = getTopActivity();

        if (activity == null || activity instanceof MainActivity == false) {
            LogMgr.debug("No Update Progress Activity");
            return;
        }

        Fragment fragment = ProcessingUIHelper.getInstance().getFragment();

        if (fragment == null || fragment instanceof InstallProgressFragment == false) {
            LogMgr.debug("No Update Progress Fragment");
            return;
        }

        ((InstallProgressFragment) fragment).updateScreen(progress, statusCode);
    }

    /**
     * Screen identifiers; show() sends each one to an activity or a fragment through the lists and
     * the getFragment switch above.
     */
    public enum ID {
        S3,
        S4,
        S5,
        S9,
        S11,
        S12,
        S16,
        S18,
        S20,
        S22,
        S23,
        S24,
        S26,
        S28,
        S35,
        S41,
        S42,
        S43,
        S44,
        S46,
        S47,
        S48,
        S49,
        S52,
        S54,
        S55,
        S56,
        S58,
        S59,
        S60,
        S61,
        S62,
        S63,
        S64
    }
}
