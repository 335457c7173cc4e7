/*
 * Drives a system update through the platform UpdateEngine on behalf of an Ipl handoff callback.
 * startUpdate verifies the downloaded package and binds the engine on a background task. The
 * engine's IDLE status then triggers applyPayload, and later statuses and the completion code are
 * translated into Ipl status and result values for the callback. While a payload is applying, a
 * binder death watcher rebinds the engine, and a battery receiver cancels the update when the
 * charge is too low. The static mLock guards the engine reference and the bound and started flags,
 * which the main thread, engine callbacks and the static handler thread all touch.
 */
package com.ixvano.android.osv.porting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RecoverySystem;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UpdateEngine;
import android.os.UpdateEngineCallback;

import com.ixvano.android.osv.DcmLog;
import com.ixvano.android.osv.Ipl;
import com.ixvano.android.osv.porting.common.app.SharedPreferencesUtil;
import com.ixvano.android.osv.porting.common.filesystem.FilesUtil;
import com.ixvano.android.osv.porting.common.idd.IDDReporter;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.NoSuchElementException;

public class UpdateEngineFacade {
    private static final String LOG_TAG = UpdateEngineFacade.class.getSimpleName();

    /**
     * Progress reported in place of a NaN percent from the engine, so the callback always gets a
     * number.
     */
    private static final float PERCENT_MAX = 1.0f;
    /**
     * Engine completion code that is treated as a user cancel: it maps to a continuable error and
     * is not reported to IDDReporter.
     */
    private static final int UPDATE_ENGINE_ERRCODE_USER_CANCELED = 48;
    private static final String UPDATE_ENGINE_SERVICE = "android.os.UpdateEngineService";
    /**
     * Together with RE_BIND_RETRY_INTERVAL this bounds a failed bind to about 10 attempts × 1000
     * ms, so roughly ten seconds before giving up.
     */
    private static final int RE_BIND_RETRY_COUNT = 10;
    private static final int RE_BIND_RETRY_INTERVAL = 1000;

    /**
     * Static, so it is shared by every instance of this class, not just this one.
     */
    private final static Object mLock = new Object();
    /**
     * Started in the static block and never quit; battery checks run on its looper instead of the
     * broadcast thread.
     */
    private final static HandlerThread sHandlerThread = new HandlerThread("UpdateEngineFacade");
    private final static Handler sHandler;

    static {
        sHandlerThread.start();
        sHandler = new Handler(sHandlerThread.getLooper());
    }

    private final UpdateEngineCallback mUpdateEngineCallback = new UpdateEngineCallback() {
        @Override
        public void onStatusUpdate(int status, float percent) {
            if (Float.isNaN(percent)) {
                percent = PERCENT_MAX;
                DcmLog.debug(LOG_TAG, "percent is NaN, so changed to " + percent);
            }
            onStatusUpdateImpl(status, percent);
        }
        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            onPayloadApplicationCompleteImpl(errorCode);
        }
    };


    private final IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            binderDiedImpl();
        }
    };


    private final BatteryChangeReceiver mBatteryChangeReceiver = new BatteryChangeReceiver();

    private Context mContext;
    private UpdateEngine mUpdateEngine;
    /**
     * Volatile because the completion path clears it from whatever thread delivers the result
     * while status updates read it.
     */
    private volatile Ipl.IplUpdateAgentHandoffCallback mIplUpdateAgentHandoffCallback;
    private BatteryLevelChecker mBatteryChecker;
    /**
     * True once applyPayload has been accepted for the current run; it keeps repeated IDLE
     * statuses from applying twice.
     */
    private boolean mIsUpdateStarted;
    private boolean mUpdateEngineBound;

    public UpdateEngineFacade(final Context context) {
        DcmLog.debug(LOG_TAG, "create " + UpdateEngineFacade.class.getSimpleName());
        mContext = context;
        mUpdateEngine = new UpdateEngine();
        mBatteryChecker = new BatteryLevelChecker(context);
        mIsUpdateStarted = false;
        mUpdateEngineBound = false;
    }

    /**
     * Returns true only if the verification task was launched; the real outcome arrives later
     * through the callback's onIplInstallComplete.
     */
    public boolean startUpdate(final Ipl.IplUpdateAgentHandoffCallback iplUpdateAgentHandoffCallback) {
        DcmLog.debug(LOG_TAG, "bindUpdateEngine is called.");
        mIplUpdateAgentHandoffCallback = iplUpdateAgentHandoffCallback;
        boolean started = false;
        synchronized (mLock) {
            // Cleared so that the IDLE status that follows the new bind applies the payload again.
            mIsUpdateStarted = false;
        }
        // Any exception while creating or starting the task is swallowed, and started stays false.
        try {
            UpdateStarter updateStarter = new UpdateStarter();
            updateStarter.execute(FilesUtil.getDownloadPackageFile(mContext));
            started = true;
        } catch (Exception e) {
        }
        DcmLog.debug(LOG_TAG, "startUpdate. " + started);
        return started;
    }

    /**
     * Called on the IDLE status; returns an engine error code so that the caller can feed a
     * failure straight into the completion path.
     */
    private int execApplyPayload() {
        DcmLog.debug(LOG_TAG, "execApplyPayload is called.");
        int ret = UpdateEngine.ErrorCodeConstants.SUCCESS;

        synchronized (mLock) {
            // A second IDLE returns here with SUCCESS and skips the watcher registrations below,
            // which the first call already made.
            if (mIsUpdateStarted) {
                DcmLog.debug(LOG_TAG, "applyPayload is already started");
                return ret;
            }

            try {
                UpdatePackage updatePackage = new UpdatePackage(FilesUtil.getDownloadPackageFile(mContext));
                UpdatePackage.PackageInfo info = updatePackage.getPackageInfo();

                // The expected post-update fingerprint is saved before the payload starts.
                SharedPreferencesUtil.setPostFingerprint(mContext, info.getPostFingerprint());

                // A missing care map only logs a warning; the payload is still applied.
                if (!updatePackage.extractCareMap()) {
                    DcmLog.warning(LOG_TAG, "not exists care_map.txt. ");
                }

                // The payload is read from inside the package file at the offset and length taken
                // from its metadata.
                mUpdateEngine.applyPayload(updatePackage.getUpdatePackageURI(),
                        info.getPayloadOffset(), info.getPayloadLength(), updatePackage.getProperties());
                mIsUpdateStarted = true;
            } catch (IOException e) {
                DcmLog.error(LOG_TAG, "failed to read package. ");
                // Read failures map to FILESYSTEM_COPIER_ERROR, which the completion switch treats
                // as continuable; any other failure becomes ERROR and therefore non-continuable.
                ret = UpdateEngine.ErrorCodeConstants.FILESYSTEM_COPIER_ERROR;
            } catch (Exception e) {
                DcmLog.error(LOG_TAG, "failed applyPayload. ", e);
                ret = UpdateEngine.ErrorCodeConstants.ERROR;
            }
        }

        if (ret != UpdateEngine.ErrorCodeConstants.SUCCESS) {
            DcmLog.error(LOG_TAG, "applyPayload is failed.");
            return ret;
        }

        // Registered outside the lock and only after applyPayload succeeded, so the watchers cover
        // only a running update.
        registerDeathRecipient();
        mBatteryChecker.registerBatteryLevelChanged(mBatteryChangeReceiver);

        DcmLog.debug(LOG_TAG, "exec applyPayload. " + ret);
        return ret;
    }

    private void registerDeathRecipient() {
        try {
            IBinder b = ServiceManager.getService(UPDATE_ENGINE_SERVICE);
            b.linkToDeath(mDeathRecipient, 0);
        } catch (RemoteException e) {
            DcmLog.error(LOG_TAG, "Binder is not verify. not be enable to watch that is died service.", e);
        }
    }

    private void unregisterDeathRecipient() {
        try {
            IBinder b = ServiceManager.getService(UPDATE_ENGINE_SERVICE);
            // unlinkToDeath throws NoSuchElementException when the recipient was never linked, so
            // failure paths that finish before registration are tolerated.
            b.unlinkToDeath(mDeathRecipient, 0);
        } catch (NoSuchElementException e) {
            DcmLog.info(LOG_TAG, "already unregistered.");
        }
    }

    /**
     * Translates engine statuses into Ipl statuses; for example, DOWNLOADING at 0.4 becomes
     * INSTALLING at 0.4, and VERIFYING becomes FINALIZING.
     */
    private void onStatusUpdateImpl(int status, float percent) {
        DcmLog.debug(LOG_TAG, "onStatusUpdate is Called. status Code:" + status + ", percent:" + percent);

        // -1 means "forward nothing": IDLE and unknown statuses keep it, and the check further
        // down suppresses them.
        int statusCode = -1;

        switch (status) {
            case UpdateEngine.UpdateStatusConstants.IDLE:
                // engine is bound and idle: start applying the payload
                int resultPayload = execApplyPayload();
                // A failed apply is ended at once as a completion with that error code, so the
                // callback is not left waiting.
                if (resultPayload != UpdateEngine.ErrorCodeConstants.SUCCESS) {
                    DcmLog.error(LOG_TAG, "applyPayload is failed.");
                    onPayloadApplicationCompleteImpl(resultPayload);
                    return;
                }
                break;
            case UpdateEngine.UpdateStatusConstants.CHECKING_FOR_UPDATE:
            case UpdateEngine.UpdateStatusConstants.UPDATE_AVAILABLE:
            case UpdateEngine.UpdateStatusConstants.DOWNLOADING:
                statusCode = Ipl.IplUpdateStatusConstants.INSTALLING;
                break;
            case UpdateEngine.UpdateStatusConstants.VERIFYING:
            case UpdateEngine.UpdateStatusConstants.FINALIZING:
                statusCode = Ipl.IplUpdateStatusConstants.FINALIZING;
                break;
            case UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT:
                boolean currentUpdateStarted;
                synchronized (mLock) {
                    currentUpdateStarted = mIsUpdateStarted;
                }
                // If this run never started a payload, the engine already holds an applied update,
                // so success is reported here. Otherwise the outcome is left to
                // onPayloadApplicationComplete.
                if (!currentUpdateStarted) {
                    onPayloadApplicationCompleteImpl(UpdateEngine.ErrorCodeConstants.SUCCESS);
                }
                return;
            case UpdateEngine.UpdateStatusConstants.DISABLED:
                statusCode = Ipl.IplUpdateStatusConstants.FINALIZING;
                break;
            default:
                break;
        }

        // Read once: a completion on another thread may clear the field meanwhile.
        Ipl.IplUpdateAgentHandoffCallback callback = mIplUpdateAgentHandoffCallback;
        if(callback != null) {
            // Only mapped statuses above zero reach the callback.
            if (statusCode > 0) {
                DcmLog.debug(LOG_TAG, "Called onIplStatusUpdate.");
                callback.onIplStatusUpdate(statusCode, percent);
            }
        } else {
            DcmLog.warning(LOG_TAG, "callback is not registered.");
        }
    }

    /**
     * Maps an engine error code to an Ipl result. For example, SUCCESS gives SUCCESS with no
     * report, FILESYSTEM_COPIER_ERROR gives CONTINUABLE_ERROR with a report, 48 gives
     * CONTINUABLE_ERROR with no report, and ERROR gives NON_CONTINUABLE_ERROR with a report.
     */
    private void onPayloadApplicationCompleteImpl(int errorCode) {
        DcmLog.debug(LOG_TAG, "onPayloadApplicationComplete is Called. error Code:" + errorCode);

        int resultCode = Ipl.IplInstallResults.SUCCESS;
        boolean isReportIDD = true;

        switch (errorCode) {
            case UpdateEngine.ErrorCodeConstants.SUCCESS:
                resultCode = Ipl.IplInstallResults.SUCCESS;
                isReportIDD = false;
                break;

            case UpdateEngine.ErrorCodeConstants.FILESYSTEM_COPIER_ERROR:
            case UpdateEngine.ErrorCodeConstants.POST_INSTALL_RUNNER_ERROR:
            case UpdateEngine.ErrorCodeConstants.INSTALL_DEVICE_OPEN_ERROR:
            case UpdateEngine.ErrorCodeConstants.KERNEL_DEVICE_OPEN_ERROR:
            case UpdateEngine.ErrorCodeConstants.DOWNLOAD_TRANSFER_ERROR:
                resultCode = Ipl.IplInstallResults.CONTINUABLE_ERROR;
                break;

            case UPDATE_ENGINE_ERRCODE_USER_CANCELED:
                resultCode = Ipl.IplInstallResults.CONTINUABLE_ERROR;
                isReportIDD = false;
                break;

            default:
                resultCode = Ipl.IplInstallResults.NON_CONTINUABLE_ERROR;
                break;
        }


        // The callback is cleared after one call, so any later completion for the same run only
        // logs a warning.
        if(mIplUpdateAgentHandoffCallback != null) {
            DcmLog.debug(LOG_TAG, "Called onIplInstallComplete.");
            mIplUpdateAgentHandoffCallback.onIplInstallComplete(resultCode);
            mIplUpdateAgentHandoffCallback = null;
        } else {
            DcmLog.warning(LOG_TAG, "callback is not registered.");
        }

        // The watchers are removed whatever the result was, including on paths that never
        // registered them.
        mBatteryChecker.unregisterBatteryLevelChanged();
        unregisterDeathRecipient();

        if(isReportIDD) {
            IDDReporter.reportStatus(mContext, errorCode);
        }
    }

    /**
     * Runs when the engine service dies. It resets the flags so that the rebound engine's next
     * IDLE status applies the payload again. If the bind still fails after all retries, the run
     * ends with ERROR.
     */
    private void binderDiedImpl() {
        DcmLog.debug(LOG_TAG, "binderDiedNotify is called. re-bind to UpdateEngineService.");
        int updateEngineResult = UpdateEngine.ErrorCodeConstants.SUCCESS;
        try {
            mBatteryChecker.unregisterBatteryLevelChanged();
            // mLock is held through the whole retry loop, up to about ten seconds, blocking status
            // handling and battery cancels meanwhile; execBindUpdateEngine re-enters the same
            // lock.
            synchronized (mLock) {
                mUpdateEngineBound = false;
                mIsUpdateStarted = false;
                if (!execBindUpdateEngine()) {
                    updateEngineResult = UpdateEngine.ErrorCodeConstants.ERROR;
                    throw new StartUpdateException("Failed to bind service.");
                }
            }
        } catch (StartUpdateException e) {
            DcmLog.error(LOG_TAG, "Update Failed("+updateEngineResult+"): " + e.getMessage());
            onPayloadApplicationCompleteImpl(updateEngineResult);
        }
    }

    /**
     * Returns true on the first bind that succeeds. Each attempt unbinds any old engine, ignoring
     * errors, then binds a fresh UpdateEngine with the shared callback. A failed attempt sleeps
     * RE_BIND_RETRY_INTERVAL before the next one.
     */
    private boolean execBindUpdateEngine() {
        for (int i = 0; i < RE_BIND_RETRY_COUNT; i++) {
            try {
                synchronized (mLock) {
                    if (mUpdateEngineBound) {
                        try {
                            DcmLog.debug(LOG_TAG, "Calling UpdateEngine#unbind()");
                            mUpdateEngine.unbind();
                        } catch (RuntimeException ignored) {
                        } finally {
                            mUpdateEngineBound = false;
                        }
                    }

                    DcmLog.debug(LOG_TAG, "Calling UpdateEngine#bind()");
                    // A new instance is created on every attempt, so the engine reference must
                    // only be read under mLock.
                    mUpdateEngine = new UpdateEngine();
                    mUpdateEngine.bind(mUpdateEngineCallback);
                    mUpdateEngineBound = true;

                    return true;
                }
            } catch (Exception e) {
                DcmLog.warning(LOG_TAG, "Failed to bind by UpdateEngineService.");
                try {
                    // An interrupted sleep is only logged, and the loop goes on to the next
                    // attempt.
                    Thread.sleep(RE_BIND_RETRY_INTERVAL);
                } catch (InterruptedException ie) {
                    DcmLog.warning(LOG_TAG, "Failed to sleep.");
                }
            }
        }
        return false;
    }

    /**
     * Takes the package file and returns null on success, or the exception that stopped
     * verification or binding.
     */
    private class UpdateStarter extends AsyncTask<File, Void, Exception> {
        @Override
        protected Exception doInBackground(File... params) {

            DcmLog.debug(LOG_TAG, "start verification.");
            Exception resultException = null;

            try {
                // The null arguments give no progress listener and the default device
                // certificates.
                RecoverySystem.verifyPackage(params[0], null, null);
            } catch (IOException e) {
                resultException = e;
                DcmLog.error(LOG_TAG, e.getMessage());
            } catch (GeneralSecurityException e) {
                resultException = e;
                DcmLog.error(LOG_TAG, e.getMessage());
            } catch (Exception e) {
                resultException = e;
                DcmLog.error(LOG_TAG, e.getMessage());
            }

            DcmLog.debug(LOG_TAG, "finish verification.");

            // Bound here, off the main thread, because a failed bind is retried with sleeps.
            if (resultException == null && !execBindUpdateEngine()) {
                resultException = new StartUpdateException("failed bind UpdateEngine");
            }
            // A non-null result is handled in onPostExecute on the main thread.
            return resultException;
        }

        @Override
        protected void onPostExecute(Exception e) {

            try {
                // Both a bind failure and a verification failure end up as
                // DOWNLOAD_PAYLOAD_VERIFICATION_ERROR, which the completion switch maps to
                // NON_CONTINUABLE_ERROR.
                if (e instanceof StartUpdateException) {
                    throw (StartUpdateException) e;
                }
                if (e != null) {
                    throw new StartUpdateException("failed verifyPackage");
                }

            } catch (StartUpdateException failure) {
                DcmLog.error(LOG_TAG, "Update Failed: " + failure.getMessage());
                onPayloadApplicationCompleteImpl(UpdateEngine.ErrorCodeConstants.DOWNLOAD_PAYLOAD_VERIFICATION_ERROR);
            }

        }
    }

    /**
     * Registered only while a payload is applying. Each battery broadcast is rechecked on
     * sHandler, and a low charge cancels the engine's current update.
     */
    private class BatteryChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            sHandler.post(new Runnable () {
                @Override
                public void run() {
                    if (!mBatteryChecker.isBatterySufficientForInstalling()) {
                        try {
                            // Taken under mLock so the cancel does not race with a rebind that
                            // replaces mUpdateEngine.
                            synchronized (mLock) {
                                mUpdateEngine.cancel();
                            }
                        } catch (Exception e){
                            DcmLog.warning(LOG_TAG, "Failed to cancel by UpdateEngineService.", e);
                        }

                    }
                }
            });

        }
    }

    /**
     * Marks a start failure in the verification and bind path and in binderDiedImpl so that it is
     * routed into the completion path.
     */
    private class StartUpdateException extends Exception {
        public StartUpdateException(String message) {
            super(message);
        }
    }
}
