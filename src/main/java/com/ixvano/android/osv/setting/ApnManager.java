/*
 * Switches mobile data to a dedicated FOTA APN and later puts the previous APN back. setFotaApn
 * records the current preferred APN id in Settings, reuses an existing FOTA APN row or inserts a
 * new one, makes it preferred, then blocks while a WaitConnectionThread polls for a network
 * connection. restoreFotaApn reverts using the recorded id and deletes a row this class inserted.
 * Settings holds the shared state (restore id, changed flag, inserted flag), so restoreFotaApn
 * acts on what setFotaApn recorded; setup must run first, and stopChangeApn can cancel a wait from
 * another thread.
 */
package com.ixvano.android.osv.setting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.ixvano.android.common.util.DebugKit;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.R;

public class ApnManager {

    /**
     * Created eagerly and shared; its context and debug helper stay null until setup is called.
     */
    private static ApnManager sInstance = new ApnManager();
    private Context mContext;

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NUMERIC = "numeric";
    public static final String COLUMN_MCC = "mcc";
    public static final String COLUMN_MNC = "mnc";

    private static final String FOTA_APN_NAME = "FOTA APN";

    private static final Uri APN_PREFERRED_URI = Uri.parse("content://telephony/carriers/preferapn");

    private static final int MCC_LENGTH = 3;
    /**
     * A SIM operator code must be longer than this, so at least 5 characters, to be split into MCC
     * and MNC; see insertFotaApn.
     */
    private static final int MCC_MNC_LOWER_LENGTH = MCC_LENGTH + 1;

    /**
     * Sentinel for "no APN id", stored as the restore id when there is nothing to return to.
     */
    private static final int APN_EMPTY = -1;
    private static final int CHANGE_APN_INTERVAL = 1000;
    /**
     * The connection poll checks once per CHANGE_APN_INTERVAL until CHANGE_APN_MAX_WAIT: 1000 ms
     * and 60000 ms give at most 60 checks, the first after one second.
     */
    private static final int CHANGE_APN_MAX_WAIT = 60 * 1000;

    public static final int SUCCESS = 0;
    public static final int FAILED = 1;

    // APN waiting
    private static final Object lock = new Object();
    /**
     * sLockFlg is true while a wait thread runs; the caller waits on lock until the thread clears
     * it and calls notifyAll. sApnSettingThread is the running thread, kept so stopChangeApn can
     * interrupt it.
     */
    private static boolean sLockFlg = false;
    private static Thread sApnSettingThread = null;

    // 切り替えの判定//
    // This flag determines if we should check connections.
    // True by default, and false if we should abort this operation
    // from the outside.
    private boolean enableConnectCheck = true;
    /**
     * Result of the last connection wait: reset to false before each wait and set true by the
     * thread only when a connection is seen.
     */
    private boolean connecting;

    private DebugKit debug = null;

    public static ApnManager getInstance() {
        return sInstance;
    }

    public void setup(Context context) {
        mContext = context;
        debug = new DebugKit(mContext.getFilesDir().getPath());
    }

    public int setFotaApn() {
        LogMgr.debug("called.");

        // DEBUG:If the file, forcibly failed.
        if (LogMgr.isDebugEnabled() && debug.exists("fota_dedicated_apn_fails")) {
            LogMgr.debug("fota_dedicated_apn_fails");
            return FAILED;
        }

        // A stopChangeApn call made while no wait was running leaves this false; that cancels one
        // switch attempt and re-arms the flag, so the next call proceeds.
        if (!enableConnectCheck) {
            LogMgr.debug("Disable APN setting.");
            // 即行反映
            enableConnectCheck = true;
            return FAILED;
        }

        ApnInfo currentInfo = getCurrentPreferredApn();
        LogMgr.debug("Current is ", currentInfo);

        if (currentInfo == null) {
            // Current APN is lost.
            LogMgr.warn("Current APN information is not found.");
            // With no current APN there is nothing to return to, so the restore id is the empty
            // sentinel.
            Settings.getInstance().setRestoreApnId(APN_EMPTY);

        } else {
            // There is current APN.
            if (isFotaApn(currentInfo)) {
                // If the FOTA APN is already preferred, the method succeeds at once, without
                // touching Settings or waiting for a connection.
                LogMgr.debug("Already connect FOTA APN.");
                return SUCCESS;
            }
            int prevId = currentInfo.getId();
            Settings.getInstance().setRestoreApnId(prevId);
        }

        // Is there a FOTA APN in the device
        ApnInfo fotaInfo = getStoredFotaApn();
        int targetId = APN_EMPTY;
        if (fotaInfo != null) {
            LogMgr.debug("Find FOTA APN.");
            targetId = fotaInfo.getId();
            LogMgr.debug("Set APN", targetId);
            // An existing FOTA APN row is reused; only the preferred setting changes, so nothing
            // is marked as inserted.
            setDefaultApn(targetId);
            Settings.getInstance().setApnChanged(true);
        } else {

            // We need to create FOTA APN's information
            targetId = insertFotaApn();
            // On insert failure no new APN was made preferred, so any change still recorded in
            // Settings is undone and both flags are cleared before FAILED is returned.
            if (targetId == APN_EMPTY) {
                // Insert is failed.
                restoreFotaApn();
                Settings.getInstance().setRestoreApnId(APN_EMPTY);
                Settings.getInstance().setApnChanged(false);
                return FAILED;
            }
            // Insert is success.
            // Remember that the FOTA APN was inserted.
            Settings.getInstance().setInsertedFotaApn(true);
            // setInsertedFotaApn(true) just above lets a later restore delete this row; the
            // re-read of the preferred APN that follows is only logged.
            setDefaultApn(targetId);
            ApnInfo updatedInfo = getCurrentPreferredApn();
            LogMgr.debug("Updated current is", updatedInfo);
            Settings.getInstance().setApnChanged(true);
        }

        // Blocks the calling thread for up to about 60 seconds while the network comes up.
        boolean result = waitForConnectionEnable();

        if (result) {
            // Connection successful
            LogMgr.debug("Connect succeed.");
            return SUCCESS;
        }

        // Connection failed
        LogMgr.debug("Connect failed.");
        // Restore and database delete(if need)
        restoreFotaApn();
        // restoreFotaApn just above puts the old APN back and deletes an inserted row; the flags
        // are then cleared so no later restore acts on this attempt.
        Settings.getInstance().setRestoreApnId(APN_EMPTY);
        Settings.getInstance().setApnChanged(false);

        if (Settings.getInstance().isInsertedFotaApn()) {
            LogMgr.debug("Try delete inserted APN information.");
            Settings.getInstance().setInsertedFotaApn(false);
            boolean delResult = deleteFotaApn();
            if (!delResult) {
                LogMgr.warn("Inserted APN setting is not deleted.");
            }
        }

        return FAILED;
    }

    /**
     * Wait connection.
     *
     * @return true if the network got connected
     */
    private boolean waitForConnectionEnable() {
        LogMgr.debug("called.");

        // Honours a stopChangeApn call that arrived after setFotaApn's own check but before the
        // thread started, again resetting the flag for next time.
        if (!enableConnectCheck) {
            LogMgr.debug("Stop wait connection is called.");
            enableConnectCheck = true;
            return false;
        }

        connecting = false;

        // The flag is raised before the thread starts, so even a thread that finishes at once
        // leaves it false and the loop below can't miss the notification; the while loop also
        // absorbs spurious wakeups.
        sLockFlg = true;
        sApnSettingThread = new WaitConnectionThread();
        sApnSettingThread.start();

        synchronized (lock) {

            try {
                while (sLockFlg) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // If this caller is interrupted, it stops waiting and returns whatever connecting
                // holds at that moment.
                LogMgr.debug("Thread interrupted.");
            }
            sApnSettingThread = null;
            LogMgr.debug("APN connection", connecting);

            // connecting is written by the worker before it takes lock to clear the flag, so the
            // value read here under the same lock is current.
            return connecting;
        }
    }

    /**
     * Check connection. This method is blocking.
     *
     * @throws InterruptedException
     */
    private void waitConnectEnable() throws InterruptedException {

        int waitTime = 0;
        LogMgr.debug("Wait connect.");
        // Sleeps first and then checks, so a network that is already up is seen after one
        // interval; timing out just returns with connecting still false.
        while (waitTime < CHANGE_APN_MAX_WAIT) {
            Thread.sleep(CHANGE_APN_INTERVAL);
            waitTime += CHANGE_APN_INTERVAL;

            if (DmcController.getInstance().getUtils().isNetworkConnect()) {
                LogMgr.debug("Now connecting");
                connecting = true;
                return;
            }
        }
    }

    /**
     * Resume connection wait.
     */
    public void standbyChangeApn() {
        LogMgr.debug("called.");
        enableConnectCheck = true;
    }

    /**
     * Stop waiting to connect.
     */
    public void stopChangeApn() {
        LogMgr.debug("called.");

        // The field is copied once so the null check and the interrupt act on the same thread
        // object.
        Thread thread = sApnSettingThread;
        if (thread != null) {
            LogMgr.debug("Connection check force stop.");
            // Interrupting makes the worker's sleep throw; its finally block then clears sLockFlg
            // and wakes the waiter, which returns false.
            thread.interrupt();
        } else {
            LogMgr.debug("Deterrence changing APN settings.");
            // With no wait running, the stop is kept as a flag for the next setFotaApn or wait to
            // consume.
            enableConnectCheck = false;
        }
    }

    /**
     * Determine if the APN set is FOTA APN.
     *
     * @param info APN setting info
     * @return true: FOTA APN, false: other APN
     */
    private boolean isFotaApn(ApnInfo info) {
        LogMgr.debug("called.");

        String fotaApnName = mContext.getResources().getString(R.string.apn2);

        // Matching is on the APN string from the apn2 resource only, not on name, MCC or MNC.
        return fotaApnName.equals(info.getApn());
    }

    /**
     * Restore the APN setting.
     */
    public void restoreFotaApn() {
        // Nothing is done unless Settings records that the APN was changed; after a restore, that
        // flag is always cleared.
        LogMgr.debug("called.");

        // 復旧処理の実行ができるか?
        if (Settings.getInstance().isApnChanged()) {
            LogMgr.debug("Execute restore.");

            int restoreId = Settings.getInstance().getRestoreApnId();

            // With no id to return to, the only work left is deleting a FOTA row this class
            // inserted, if any.
            if (restoreId == APN_EMPTY) {
                // No apn id. This is API lost or FOTA APN insertion.
                if (Settings.getInstance().isInsertedFotaApn()) {
                    // delete APN information.
                    Settings.getInstance().setInsertedFotaApn(false);
                    // The inserted flag is cleared before the delete, so a failed delete is only
                    // logged and not retried.
                    boolean result = deleteFotaApn();
                    if (!result) {
                        LogMgr.warn("Inserted APN setting is not deleted.");
                    } else {
                        LogMgr.debug("Inserted APN setting is deleted.");
                    }
                } else {
                    LogMgr.warn("Restore APN information is lost.");
                }
            } else {

                // delete
                if (Settings.getInstance().isInsertedFotaApn()) {
                    // delete APN information.
                    Settings.getInstance().setInsertedFotaApn(false);
                    boolean result = deleteFotaApn();
                    if (!result) {
                        LogMgr.warn("Inserted APN setting is not deleted.");
                    }
                }
                LogMgr.debug("Try restore APN info.");
                // Current APN exists, then restore to it.
                setDefaultApn(restoreId);
                // The restore id is consumed once the old APN has been made preferred again.
                Settings.getInstance().setRestoreApnId(APN_EMPTY);
            }
            Settings.getInstance().setApnChanged(false);
        } else {
            LogMgr.debug("Skip restore.");
            // 初期化不要
        }
    }

    private boolean deleteFotaApn() {
        LogMgr.debug("called.");

        Resources res = mContext.getResources();
        String fotaApn = res.getString(R.string.apn2);

        // FOTA APN information need to delete only it.
        String where = "apn='" + fotaApn + "'";
        int deletedRows = 0;

        try {
            LogMgr.debug("Try delete FOTA APN information.");
            // Deletes every carriers row whose apn equals the FOTA APN string, not only one
            // inserted here; any exception counts as zero rows, so the method returns false
            // instead of throwing.
            deletedRows = mContext.getContentResolver().delete(Telephony.Carriers.CONTENT_URI,
                    where, null);
        } catch (Exception e) {
            LogMgr.warn("Failed delete FOTA APN.");
            deletedRows = 0;
        }

        return deletedRows > 0;
    }

    private int insertFotaApn() {
        LogMgr.debug("called.");

        // Pick the FOTA APN setting
        Resources res = mContext.getResources();
        String fotaApn = res.getString(R.string.apn2);

        // Get the MCC/MNC from SIM card, not device local setting.

        TelephonyManager telManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);
        String simCode = telManager.getSimOperator();
        // A null code or one of 4 characters or fewer is rejected; for example, "12345" splits
        // into MCC "123" and MNC "45".
        if (simCode == null || simCode.length() <= MCC_MNC_LOWER_LENGTH) {
            // here not work SIM card
            LogMgr.debug("MCC MNC setting get failed.");
            return APN_EMPTY;
        }

        String mcc = simCode.substring(0, MCC_LENGTH);
        String mnc = simCode.substring(MCC_LENGTH);

        // create values set.
        final ContentValues values = new ContentValues();
        values.put(Telephony.Carriers.NAME, FOTA_APN_NAME);
        values.put(Telephony.Carriers.APN, fotaApn);
        values.put(ApnManager.COLUMN_MCC, mcc);
        values.put(ApnManager.COLUMN_MNC, mnc);
        values.put(ApnManager.COLUMN_NUMERIC, simCode);
        values.put("current", "1");

        // insert FOTA APN.
        LogMgr.debug("Try insert FOTA APN.");
        Uri insertedUri = mContext.getContentResolver().insert(Telephony.Carriers.CONTENT_URI, values);

        // A null Uri from insert means no row was created, and it is reported as APN_EMPTY.
        if (insertedUri == null) {
            // illegal state! insert is failed.
            LogMgr.debug("Insert result is null. State is illegal.");
            return APN_EMPTY;
        }

        // Excellent! insert was success!!

        LogMgr.debug("Insert success. get FOTA APN ID.", insertedUri, insertedUri.getLastPathSegment());
        int newId = APN_EMPTY;
        try {
            // The new row id is the last path segment of the returned Uri; a non-numeric segment
            // yields APN_EMPTY, which setFotaApn treats as an insert failure.
            newId = Integer.parseInt(insertedUri.getLastPathSegment());
        } catch (NumberFormatException e) {
            newId = APN_EMPTY;
            LogMgr.warn("Inserted URI is not number.", e);
        }

        return newId;
    }

    /**
     * Get whether APN was changed.
     *
     * @return TRUE if APN was changed, FALSE otherwise.
     */
    public boolean isApnChanged() {
        LogMgr.debug("called.");
        return Settings.getInstance().isApnChanged();
    }

    /**
     * Get the FOTA APN information that was maintained in this device.
     * If there is not, returned null.
     *
     * @return APN information object or null.
     */
    private ApnInfo getStoredFotaApn() {
        LogMgr.debug("called.");

        ContentResolver cr = mContext.getContentResolver();

        Resources res = mContext.getResources();
        String fotaApn = res.getString(R.string.apn2);

        String where = "apn='" + fotaApn + "'";

        Cursor c = cr.query(Telephony.Carriers.CONTENT_URI,
                null, where, null, null);

        // Only the first matching row is used when several share the FOTA APN string; the cursor
        // is closed on both paths.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            ApnInfo info = createAPNEntity(c);
            c.close();
            return info;
        }
        if (c != null) {
            c.close();
        }

        LogMgr.debug("FOTA APN is not stored.");
        return null;
    }

    /**
     * Get the current APN setting information of this device.
     *
     * @return APN setting data or null.
     */
    private ApnInfo getCurrentPreferredApn() {
        LogMgr.debug("called.");

        ContentResolver cr = mContext.getContentResolver();

        String where = "current IS NOT NULL";

        // Queries the preferred-APN Uri and takes its first row; an empty or null cursor gives
        // null, which setFotaApn treats as a lost current APN.
        Cursor c = cr.query(APN_PREFERRED_URI, null, where, null, null);

        if (c != null && c.moveToFirst()) {
            ApnInfo info = createAPNEntity(c);
            c.close();
            return info;
        }
        if (c != null) {
            c.close();
        }

        LogMgr.debug("Failed get current APN.");
        return null;
    }

    /**
     * Set default APN in the device setting.
     *
     * @param Id APN(FOTA) id in the database
     */
    private void setDefaultApn(int id) {
        LogMgr.debug("called.", id);

        ContentResolver cr = mContext.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("apn_id", Integer.valueOf(id));

        // Writes apn_id to the preferred-APN Uri to select the preferred APN by id; the update
        // count is only logged, so a switch that changes no row is not detected here.
        int update = cr.update(APN_PREFERRED_URI, values, null, null);
        LogMgr.debug("update = ", update);
    }

    /**
     * This method creates an APN information object from database cursor.
     *
     * @param cursor APN database cursor.
     * @return APN information object.
     */
    private ApnInfo createAPNEntity(Cursor cursor) {
        ApnInfo info = new ApnInfo();
        // Reads id, name, MCC, MNC and APN by column name from the cursor's current row, so the
        // caller must have moved it onto a row first.
        info.setId(cursor.getInt(cursor.getColumnIndex(ApnManager.COLUMN_ID)));
        info.setName(cursor.getString(cursor.getColumnIndex(Telephony.Carriers.NAME)));
        info.setMcc(cursor.getString(cursor.getColumnIndex(ApnManager.COLUMN_MCC)));
        info.setMnc(cursor.getString(cursor.getColumnIndex(ApnManager.COLUMN_MNC)));
        info.setApn(cursor.getString(cursor.getColumnIndex(Telephony.Carriers.APN)));

        return info;
    }

    /**
     * APN informaion class.
     *
     */
    public static class ApnInfo {

        /**
         * Plain holder filled by createAPNEntity; only id and apn have getters, and toString puts
         * all five fields on one line.
         */
        private int id;
        private String name;
        private String mcc;
        private String mnc;
        private String apn;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setMcc(String mcc) {
            this.mcc = mcc;
        }

        public void setMnc(String mnc) {
            this.mnc = mnc;
        }

        public String getApn() {
            return apn;
        }

        public void setApn(String apn) {
            this.apn = apn;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("id : ").append(this.id)
                    .append(", name : ").append(this.name)
                    .append(", mcc :").append(this.mcc)
                    .append(", mnc : ").append(this.mnc)
                    .append(", apn : ").append(this.apn);
            return sb.toString();
        }
    }

    /**
     * APN connection wait thread.
     *
     */
    private class WaitConnectionThread extends Thread {
        @Override
        public void run() {
            try {
                waitConnectEnable();
            } catch (InterruptedException e) {
                LogMgr.debug("Connect failed");
            } finally {
                // The flag is cleared and waiters are notified in finally, so the caller wakes
                // after success, timeout or interruption alike.
                synchronized (lock) {
                    sLockFlg = false;
                    lock.notifyAll();
                }
            }
        }
    }
}
