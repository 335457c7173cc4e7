/*
 * Maps failure reason codes to error message string resources, with one table each for download,
 * install and overall update failures. Each public getter scans its table for an exact code match
 * and returns the first hit. The download and install getters return 0 for -1 or an unknown code,
 * while the update getter substitutes the generic DM error message. One download code picks
 * between two bearer messages at lookup time, by checking whether the allowed bearer setting is
 * Wi-Fi only.
 */
package com.ixvano.android.osv.ui;

import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.DmcController;
import com.ixvano.android.osv.R;
import com.ixvano.android.osv.setting.Settings;

/**
 * The type Message factory.
 */
public class MessageFactory {

    // 更新失敗時のエラーステータスメッセージ
    private static final int[][] MSG_TBL_UPDATE = {
            {524288, R.string.error_msg_no_network},
            {65536, R.string.error_msg_tethering},
            {16384, R.string.error_msg_memory_not_enough},
            {131072, R.string.error_msg_in_roaming},
            {262145, R.string.error_msg_another_network},
            {2048, R.string.error_msg_rooted},
            {1, R.string.error_msg_other_error},
            {32768, R.string.error_msg_dm_error},
            {-536870912, R.string.error_msg_user_account},
    };


    // ダウンロード失敗時のエラーステータスメッセージ
    private static final int[][] MSG_TBL_DL = {
            {16777216, R.string.error_msg_battery},
            {33554432, R.string.error_msg_storage_capacity},
            {524288, R.string.error_msg_no_network},
            {65536, R.string.error_msg_tethering},
            {16384, R.string.error_msg_memory_not_enough},
            {14680064, R.string.error_msg_bearer_wifi_only},
            {131072, R.string.error_msg_in_roaming},
            {262145, R.string.error_msg_another_network},
            {262144, R.string.error_msg_another_network},
            {268435456, R.string.error_msg_download_canceled},
            {100663296, R.string.error_msg_other_error},
            {1610612736, R.string.error_msg_restrict_background},
            {1, R.string.error_msg_dm_error},
            {32768, R.string.error_msg_download_error},
            {251658240, R.string.error_msg_another_network},
            {-268435456, R.string.error_msg_deny_permission},
    };

    // インストール失敗時のエラーステータスメッセージ
    private static final int[][] MSG_TBL_INST = {
            {16777216, R.string.error_msg_battery},
            {524288, R.string.error_msg_no_network},
            {65536, R.string.error_msg_tethering},
            {16384, R.string.error_msg_memory_not_enough},
            {131072, R.string.error_msg_in_roaming},
            {262145, R.string.error_msg_another_network},
            {262144, R.string.error_msg_another_network},
            {134217728, R.string.error_msg_in_call},
            {2, R.string.error_msg_handoff_other},
            {-268435456, R.string.error_msg_deny_permission},
            {8, R.string.error_msg_storage_capacity},
            {1610612736, R.string.error_msg_restrict_background},
            {1, R.string.error_msg_dm_error},
            {32768, R.string.error_msg_dm_error},
            {-536870912, R.string.errorm_msg_not_owner},

    };

    /**
     * Gets download error message.
     *
     * @param reason the reason
     * @return the download error message
     */
    public static int getDownloadErrorMessage(final int reason) {
        // -1 yields 0 without any search; callers must treat 0 as meaning there is no message to
        // show.
        if (reason != -1) {
            return searchTable(reason, MSG_TBL_DL);
        }
        return 0;
    }

    /**
     * Gets install error message.
     *
     * @param reason the reason
     * @return the install error message
     */
    public static int getInstallErrorMessage(final int reason) {
        // Same contract as the download getter, but run against the install table, where 32768
        // maps to the DM error message rather than the download error message.
        if (reason != -1) {
            return searchTable(reason, MSG_TBL_INST);
        }
        return 0;
    }

    /**
     * Gets update error message.
     *
     * @param reason the reason
     * @return the update error message
     */
    public static int getUpdateErrorMessage(final int reason) {
        // There is no -1 check here, so -1 and every unmatched code fall through to the generic DM
        // error message, and this method never returns 0.
        final int messageId = searchTable(reason, MSG_TBL_UPDATE);
        if (messageId != 0) {
            return messageId;
        } else {
            LogMgr.warn(String.format("unexpected reason: 0x%x", reason));
            return R.string.error_msg_dm_error;
        }
    }

    private static int searchTable(final int reason, final int[][] msgTable) {
        LogMgr.debug("called." + reason);
        // Rows are scanned in order and the first exact match wins, so a repeated code would never
        // reach its later row. Distinct codes may still share a message, as 262144 and 262145 do.
        for (final int[] msgData : msgTable) {
            if (reason == msgData[0]) {
                // ベアラ制限エラーは許可ベアラに応じてメッセージを切り替える
                if (reason == 14680064) {
                    final boolean result = DmcController.getInstance().getUtils().isWiFiOnly(Settings.getInstance().getPackageInfo().getAllowedBearer4bit());
                    return (result ? R.string.error_msg_bearer_wifi_only : R.string.error_msg_bearer_wifi_xi);
                } else {
                    return msgData[1];
                }
            }
        }
        // The code is logged in hex, so 524289 appears as 80001; the 0 returned tells the caller
        // nothing matched.
        final String msg = String.format("error message not found.(%X)", reason);
        LogMgr.warn(msg);
        return 0;
    }
}
