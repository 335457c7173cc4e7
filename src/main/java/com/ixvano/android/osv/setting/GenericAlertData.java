/*
 * Packs an alert status into one 32-bit int. Bits 22-31 hold the result summary and reason, bits
 * 18-21 the network bearer, and bits 14-17 the install information with bit 17 as its written
 * flag. Bit 13 is a resumed flag, bits 6-12 a resume count and bits 0-5 a package id. Each setter
 * clears or guards only its own field, and getByte serialises the whole value big-endian. clear()
 * or setValue resets everything, including the guard that lets install information be written only
 * once.
 */
package com.ixvano.android.osv.setting;

import com.ixvano.android.common.util.DmcException;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.Utils;

public class GenericAlertData {
	public static class InstallInfo {
		/** 接続失敗 */
		public static final int CONNECT_FAILED = 1;
		/** バッテリー低下 */
		public static final int BATTERY = 2;
		/** 通話中 */
		public static final int IN_CALL = 3;
		/** 更新条件取消 */
		public static final int CANCELED = 4;
		/** 電源OFF状態でインストール条件満たしていない */
		public static final int POWER_OFF_STATE = 5;
		/** その他 */
		public static final int OTHERS = 6;
	}

	private static final int GENERIC_ALERT_ALL_BIT = 0xFFFFFFFF; // 全ビット
	private static final int GENERIC_ALERT_RESULT_REASON = 0xFFC00000; // 結果サマリ & 結果理由
	private static final int GENERIC_ALERT_RESULT_REASON_START = 22; // 結果理由の開始bit

	private static final int GENERIC_ALERT_BEARER = 0x003C0000; // ネットワークBearerのbit群
	private static final int GENERIC_ALERT_BEARER_3G = 0x00200000; // Bearerが3Gのbit
	private static final int GENERIC_ALERT_BEARER_LTE = 0x00100000; // BearerがLTEのbit
	private static final int GENERIC_ALERT_BEARER_WIFI = 0x00080000; // BearerがWi-Fiのbit

	private static final int GENERIC_ALERT_INSTALL_INFO = 0x0003C000; // インストール情報のbit群
	private static final int GENERIC_ALERT_INSTALL_INFO_CHANGED = 0x00020000;
	private static final int GENERIC_ALERT_INSTALL_INFO_START = 14; // インストール情報の開始bit

	private static final int GENERIC_ALERT_RESUME_INFO = 0x00003FFF; // Resume情報のbit群
	private static final int GENERIC_ALERT_RESUME_REMAINING = 0x00002000; // ResumeされたらこのbitをON
	private static final int GENERIC_ALERT_RESUME_COUNT = 0x00001FC0; // Resume回数をセット、上限は99回
	private static final int GENERIC_ALERT_RESUME_PACKAGE_ID = 0x0000003F; // パッケージIDをセット、0-63までセット可能、64以上の場合は0にする

	private static final int PACKAGE_ID_MIN = 0;
	private static final int PACKAGE_ID_MAX = 63;

	/** 32ビットデータすべてを使用せずにbitによって管理しているので保持変数は一つ */
	private int value = 0;

	public int getValue() {
		return this.value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public byte[] getByte() {

		byte[] resultSet = new byte[4];
		int generic = this.value;
		// Bytes are written most significant first, so 0x12345678 becomes {0x12, 0x34, 0x56,
		// 0x78}.
		resultSet[0] = (byte) ((generic >>> 24) & 0xFF);
		resultSet[1] = (byte) ((generic >>> 16) & 0xFF);
		resultSet[2] = (byte) ((generic >>> 8) & 0xFF);
		resultSet[3] = (byte) (generic & 0xFF);

		return resultSet;
	}

	public void setResultReason(int reason) {
		this.value &= (~GENERIC_ALERT_RESULT_REASON); // 結果サマリ & 結果理由のbit群をクリア

		// The reason is shifted into bits 22-31 and masked, so only its low 10 bits survive:
		// reason 3 sets 0x00C00000, and reason 1024 sets nothing.
		this.value |= (reason << GENERIC_ALERT_RESULT_REASON_START) & GENERIC_ALERT_RESULT_REASON;

	}

	public void setInstallInfo(int reason) {
		LogMgr.debug("called.", reason);
		int installInfo = convertReason2InstallInfo(reason);

		// Any bit already set in the install field blocks the write, so only the first reason
		// after clear() is kept. For example, BATTERY (2) writes 0x20000 | (2 << 14) = 0x28000.
		if ((this.value & GENERIC_ALERT_INSTALL_INFO) != 0) { // すでに情報書かれてる場合、複数エラーがある場合なので記録しない
			LogMgr.debug("already written Install Info.");
			return;
		} else { // 情報なければ書き込む
			LogMgr.debug("Install Info is ");
			this.value |= GENERIC_ALERT_INSTALL_INFO_CHANGED;
			this.value |= ((installInfo & 0x7) << GENERIC_ALERT_INSTALL_INFO_START);
		}
	}

	public void setBearer(int bearer) {
		this.value &= (~GENERIC_ALERT_BEARER);
		// Accepted codes are Wi-Fi, LTE and 3G. Any other code is recorded as LTE.
		switch (bearer) {
		case Utils.OSV_BEARER_WIFI:
			this.value |= GENERIC_ALERT_BEARER_WIFI;
			break;
		case Utils.OSV_BEARER_LTE:
			this.value |= GENERIC_ALERT_BEARER_LTE;
			break;
		case Utils.OSV_BEARER_3G:
			this.value |= GENERIC_ALERT_BEARER_3G;
			break;
		default:
			this.value |= GENERIC_ALERT_BEARER_LTE;
		}
	}

	public void incrementResumeCount() {
		this.value |= GENERIC_ALERT_RESUME_REMAINING;
		// The count sits in bits 6-12 and stops at 0x63 (99); at 99 only the resumed flag changes.
		// For example, a count of 5 becomes 6, stored as 6 << 6 = 0x180.
		int resumeCount = (this.value & GENERIC_ALERT_RESUME_COUNT) >>> 6;
		if (resumeCount < 0x63) { // 未満
			this.value &= ~GENERIC_ALERT_RESUME_COUNT;
			this.value |= ((++resumeCount) << 6);
		}

	}

	/**
	 * インストール中など混同を避けるためIdを0にセットする仕様（0初期化はセットされていない事を意味する）
	 *
	 * @param id IDを設定する
	 */
	public void setPackageId(int id) {
		LogMgr.debug("called.", id);
		// Negative ids throw DmcException, and ids above 63 are stored as 0, which the Javadoc
		// defines as no id set.
		if (id < PACKAGE_ID_MIN) {
			String message = "Invalid package id, id = " + id;
			LogMgr.error(message);
			throw new DmcException(message);
		}

		if (id > PACKAGE_ID_MAX) {
			LogMgr.debug("Package id is out of range. Replace range max.");
			id = 0;
		}

		this.value &= (~GENERIC_ALERT_RESUME_PACKAGE_ID);
		this.value |= (id & GENERIC_ALERT_RESUME_PACKAGE_ID);

	}

	private int convertReason2InstallInfo(int reason) {
		LogMgr.debug("called.", reason);
		// Each listed reason code maps to an InstallInfo constant, and any other code becomes
		// OTHERS (6), which still fits the 3 bits that setInstallInfo keeps.
		switch (reason) {
		case 15:
			return InstallInfo.POWER_OFF_STATE;
		case 262144:
		case 524288:
			return InstallInfo.CONNECT_FAILED;
		case 16777216:
			return InstallInfo.BATTERY;
		case 134217728:
			return InstallInfo.IN_CALL;
		case 268435456:
			return InstallInfo.CANCELED;
		default:
			return InstallInfo.OTHERS;
		}
	}

	public void clear() {
		this.value = 0;
	}

	@Override
	public String toString() {
		return "GenericAlertData[" + Integer.toBinaryString(this.value) + "]";
	}

}
