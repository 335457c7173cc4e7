/*
 * Offers a fixed set of ipl-prefixed calls for device-specific work. Each call logs its name and
 * then delegates to DeviceInfo, Initializer, UpdatePackageManager or NetworkUtil, all using the
 * same context. The nested classes define install result codes and update status values. The
 * abstract callback is handed to UpdatePackageManager during handoff to receive status updates and
 * the final result code.
 */
package com.ixvano.android.osv;

import android.content.Context;

import com.ixvano.android.osv.porting.DeviceInfo;
import com.ixvano.android.osv.porting.Initializer;
import com.ixvano.android.osv.porting.UpdatePackageManager;
import com.ixvano.android.osv.porting.common.network.NetworkUtil;

public final class Ipl {

    private static final String LOG_TAG = "IPL";

    public static final class IplInstallResults {
        public static final int SUCCESS = 0;
        /**
         * Declaration order differs from numeric order: NON_CONTINUABLE_ERROR is 1 and
         * CONTINUABLE_ERROR is 2.
         */
        public static final int CONTINUABLE_ERROR = 2;
        public static final int NON_CONTINUABLE_ERROR = 1;
    }

    public static final class IplUpdateStatusConstants {
        public static final int INSTALLING = 1;
        public static final int FINALIZING = 2;
    }

    public static abstract class IplUpdateAgentHandoffCallback {
        public abstract void onIplInstallComplete(int resultCode);
        public abstract void onIplStatusUpdate(int status, float statusArgument);
    }

    private Context mContext;
    private DeviceInfo mDeviceInfo;
    private Initializer mInitializer;
    private UpdatePackageManager mUpdatePackageManager;

    /**
     * The three helpers are built once here and kept for the life of this object.
     */
    public Ipl(Context context) {
        mContext = context;
        mDeviceInfo = new DeviceInfo(mContext);
        mInitializer = new Initializer(mContext);
        mUpdatePackageManager = new UpdatePackageManager(mContext);
    }

    /*
    パッケージを保存する場所へのパスを返す
    */
    public String iplCfgGetUpdatePackagePath(long pkgSize) {
        DcmLog.info(LOG_TAG, "iplCfgGetUpdatePackagePath");
        return mUpdatePackageManager.cfgGetUpdatePackagePath(pkgSize);
    }

    public int iplGetUpdateResult() {
        DcmLog.info(LOG_TAG, "iplGetUpdateResult");
        return mUpdatePackageManager.getUpdateResultCode();
    }

    public int iplClearUpdateResult() {
        DcmLog.info(LOG_TAG, "iplClearUpdateResult");
        return mUpdatePackageManager.clearUpdateResultCode();
    }

    /*
    非ABシステム用メソッド
    */
    public int iplUpdateAgentHandoff() {
        // This overload only logs and always returns -1; the overload that takes a callback is the
        // one that delegates to UpdatePackageManager.
        DcmLog.info(LOG_TAG, "iplUpdateAgentHandoff for non-AB system");
        return -1;
    }

    public int iplUpdateAgentHandoff(IplUpdateAgentHandoffCallback callback) {
        DcmLog.info(LOG_TAG, "iplUpdateAgentHandoff");
        return mUpdatePackageManager.updateAgentHandoff(callback);
    }

    public String iplCfgGetPkgVersion() {
        DcmLog.info(LOG_TAG, "iplCfgGetPkgVersion");
        return mDeviceInfo.cfgGetPkgVersion();
    }

    public void iplSetSessionType(int type) {
        // Only logs the type; nothing is stored or passed on.
        DcmLog.info(LOG_TAG, "iplSetSessionType: " + type);
    }

    public boolean iplOnDMCInit() {
        DcmLog.info(LOG_TAG, "iplOnDmcInit");
        return mInitializer.onDMCInit();
    }

    public boolean iplIsTethering() {
        DcmLog.info(LOG_TAG, "iplIsTethering");
        // Unlike the other methods, this calls the static NetworkUtil instead of a helper held in
        // a field.
        return NetworkUtil.isTethered(mContext);
    }

    public String iplCfgGetModelName() {
        DcmLog.info(LOG_TAG, "iplCfgGetModelName");
        return mDeviceInfo.cfgGetModelName();
    }
}
