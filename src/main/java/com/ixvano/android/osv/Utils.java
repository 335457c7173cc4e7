package com.ixvano.android.osv;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;

import com.ixvano.android.common.util.DebugKit;
import com.ixvano.android.common.util.DmcException;
import com.ixvano.android.common.util.HttpConnector;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.common.util.StringUtils;
import com.ixvano.android.osv.setting.ApnManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Utility Class for updating.
 */
public class Utils {
	/**
	 * 3G network type
	 */
	private static int[] threeGNetworkTypes =
			{ TelephonyManager.NETWORK_TYPE_UMTS, // 0x03
					TelephonyManager.NETWORK_TYPE_EVDO_0, // 0x05
					TelephonyManager.NETWORK_TYPE_EVDO_A, // 0x06
					TelephonyManager.NETWORK_TYPE_1xRTT, // 0x07
					TelephonyManager.NETWORK_TYPE_HSDPA, // 0x08
					TelephonyManager.NETWORK_TYPE_HSUPA, // 0x09
					TelephonyManager.NETWORK_TYPE_HSPA, // 0x0A
					TelephonyManager.NETWORK_TYPE_IDEN, // 0x0B
					TelephonyManager.NETWORK_TYPE_EVDO_B, // 0x0C
					TelephonyManager.NETWORK_TYPE_EHRPD, // 0x0E
					TelephonyManager.NETWORK_TYPE_HSPAP // 0x0F
			};

	private static final long RAM_BYTE_LIMIT = 5 * 1024 * 1024; // 5MB
	private static final double BATTERY_LEVEL_DOWNLOAD_ENABLE = 20;

	public static final int OSV_BEARER_WIFI = 0x02;
	public static final int OSV_BEARER_LTE = 0x04;
	public static final int OSV_BEARER_3G = 0x08;

	private static final String[] ROOT_CHECK_FILES =
			new String[]{"/system/bin/su", "/system/xbin/su"};
	/**
	 * Evaluated once when the class loads.
	 */
	private static final boolean isNAndUp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

	private DebugKit debug = null;
	private Context mContext;
	private TelephonyManager mTelephonyMgr;
	private ConnectivityManager mConnectivityMgr;
	private NetworkCallbackReceiver mNetworkCallbackReceiver;
	private WifiManager.WifiLock mWifiLock;
	private PowerManager.WakeLock mWakeLock;
	private PowerManager.WakeLock mPrepareWakeLock;
	private boolean mIsReceiverRegistered = false;

	private static final String TAG = "osv";
	private static final String MCC_MNC_VALUE = "mcc_mnc_value";

	/**
	 * Class Constructer
	 *
	 * @param context: application context
	 */
	public Utils(Context context) {
		mContext = context;
		mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mConnectivityMgr = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		debug = new DebugKit(mContext.getFilesDir().getPath());
		// create callback receiver obj.
		mNetworkCallbackReceiver = new NetworkCallbackReceiver(mContext);
	}

	/**
	 * check the size of free spaces for application
	 *
	 * @return true - >= 5(MB)
	 * false - < 5(MB)
	 */
	public boolean checkFreeSpace() {
		LogMgr.debug("called.");
		// When debug logging is on, marker files in the files dir force the result. The first
		// marker checked wins over the other.
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("low_memory")) {
				LogMgr.debug("low_memory has been found");
				return false;
			} else if (debug.exists("enough_memory")) {
				LogMgr.debug("enough_memory has been found");
				return true;
			}
		}
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		ActivityManager am = ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE));
		am.getMemoryInfo(info);
		long linuxHeap = info.availMem;
		LogMgr.debug("Android heap size is ", linuxHeap);
		long totalMemory = Runtime.getRuntime().totalMemory();
		LogMgr.debug("Application total memory size is ", totalMemory);
		long maxMemory = Runtime.getRuntime().maxMemory();
		LogMgr.debug("Application max use memory size is ", maxMemory);
		// limit the capacity to what the system can still provide
		if (maxMemory > totalMemory + linuxHeap) {
			LogMgr.debug("System memory is low.");
			maxMemory = totalMemory + linuxHeap;
		}
		LogMgr.debug("Memory capacity for this app size", maxMemory);

		//現在の可用メモリー量をチェック

		long availableCapacity = maxMemory - (totalMemory - Runtime.getRuntime().freeMemory());
		LogMgr.debug("Available memory size is ", availableCapacity);
		// 5 * 1024 * 1024 = 5,242,880 bytes; anything below that fails the check.
		if (availableCapacity < RAM_BYTE_LIMIT) { //アップデート用変数を格納するために5MBがないとダメ。
			return false;
		}
		return true;
	}

	/**
	 * check root/super user
	 *
	 * @return true - root
	 * false - not root
	 */
	public boolean isRooted() {
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("not_rooted")) {
				LogMgr.debug("not_rooted has been found");
				return false;
			} else if (debug.exists("rooted")) {
				LogMgr.debug("rooted has been found");
				return true;
			}
		}
		String[] pathArray;
		try {
			pathArray = System.getenv("PATH").split(":", 0);
		} catch (PatternSyntaxException e) {
			LogMgr.debug("Pattern Syntax Error.");
			return false;
		}
		// Each PATH entry is searched for su before the fixed locations.
		for (String path : pathArray) {
			if (new File(path + "/su").exists()) {
				return true;
			}
		}
		for (String path : ROOT_CHECK_FILES) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * check for WiFi Only UE
	 *
	 * @param bearer : bearer(wifi/lte)
	 * @return true - WiFi Only UE
	 * false - lte UE
	 */
	public boolean isWiFiOnly(int bearer) {
		return bearer == OSV_BEARER_WIFI;
	}

	/**
	 * get network state
	 *
	 * @return OSV_BEARER_WIFI/OSV_BEARER_3G/OSV_BEARER_LTE
	 */
	public int getConnectedNetworks() {
		// Debug marker files are checked in this order, and the first one present decides the
		// bearer; none present falls through to the real check.
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("is_wifi_connected")) {
				return OSV_BEARER_WIFI;
			} else if (debug.exists("is_3g_connected")) {
				return OSV_BEARER_3G;
			} else if (debug.exists("is_lte_connected")) {
				return OSV_BEARER_LTE;
			} else if (debug.exists("is_no_connected")) {
				return 0;
			}
		}
		Network network = mConnectivityMgr.getActiveNetwork();
		NetworkCapabilities networkCapabilities = mConnectivityMgr.getNetworkCapabilities(network);
		// No active network gives null capabilities, reported as 0.
		if (networkCapabilities == null) {
			LogMgr.debug("NetworkCapabilities is null. Nothing Connection.");
			return 0;
		}
		// A suspended network is treated the same as no network.
		if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) {
			LogMgr.debug("Network is suspended.");
			return 0;
		}
		if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
			LogMgr.debug("NetworkCapabilities has TRANSPORT_WIFI.");
			return OSV_BEARER_WIFI;
		} else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
			LogMgr.debug("NetworkCapabilities has TRANSPORT_CELLULAR.");
			TelephonyManager telephonyManager =
					(TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			int networkType = telephonyManager.getNetworkType();
			LogMgr.debug("Connected mobile network type: " + networkType);
			// 5G NR is reported as the LTE bearer. A cellular type in neither the LTE nor the 3G
			// list falls through and returns 0.
			if (networkType == TelephonyManager.NETWORK_TYPE_LTE
					|| networkType == TelephonyManager.NETWORK_TYPE_NR) {
				LogMgr.debug("NetworkType is LTE.");
				return OSV_BEARER_LTE;
			}
			for (int n : threeGNetworkTypes) {
				if (n == networkType) {
					LogMgr.debug("NetworkType is 3G.");
					return OSV_BEARER_3G;
				}
			}
		}
		LogMgr.debug("NetworkCapabilities has not TRANSPORT.");
		return 0;
	}

	/**
	 * check whether an active, not suspended network is available
	 *
	 * @return true:connected false: not connected
	 */
	public boolean isNetworkConnect() {
		LogMgr.debug("called.");
		Network network = mConnectivityMgr.getActiveNetwork();
		NetworkCapabilities networkCapabilities = mConnectivityMgr.getNetworkCapabilities(network);
		return networkCapabilities != null && networkCapabilities.hasCapability(
				NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
	}

	/**
	 * get APN Info
	 *
	 * @return APNInfo object or null
	 */
	private ApnManager.ApnInfo getApnInfo() {
		Uri preferredApnUri = Uri.parse("content://telephony/carriers/preferapn");
		final String where = "current IS NOT NULL";
		Cursor c = mContext.getContentResolver().query(preferredApnUri, null, where, null, null);

		//Resolver can't be reached
		if (c == null) {
			return null;
		}

		//no preferred apn
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		// Only the first preferred APN row is read.
		c.moveToFirst();
		ApnManager.ApnInfo info = new ApnManager.ApnInfo();
		int index;

		// apn
		index = c.getColumnIndex("apn");
		info.setApn(c.getString(index));

		// mcc
		index = c.getColumnIndex("mcc");
		info.setMcc(c.getString(index));

		// mnc
		index = c.getColumnIndex("mnc");
		info.setMnc(c.getString(index));

		c.close();
		return info;
	}

	/**
	 * check apn for application
	 *
	 * @return true - support
	 * false - not support
	 */
	public boolean isAPNSupported() {
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("not_apn_supported")) {
				LogMgr.debug("not_apn_supported has been found");
				return false;
			} else if (debug.exists("apn_supported")) {
				LogMgr.debug("apn_supported has been found");
				return true;
			} else {
				LogMgr.debug("no debug files.");
			}
		}
		//check apn one by one
		final ApnManager.ApnInfo info = getApnInfo();
		// No readable preferred APN counts as unsupported.
		if (info == null) {
			LogMgr.info("isAPNSupported : false");
			return false;
		}
		String[] apns = mContext.getResources().getStringArray(R.array.apns);
		LogMgr.debug("isAPNSupported : current APN is " + info.getApn());
		for (String apn : apns) {
			LogMgr.debug("isAPNSupported : APN  list is " + apn);
			// APN names are compared without regard to case.
			if (apn.equalsIgnoreCase(info.getApn())) {
				LogMgr.info("isAPNSupported : true");
				return true;
			}
		}
		LogMgr.info("isAPNSupported : false");
		return false;
	}

	/**
	 * check mcc and mnc  for application
	 *
	 * @return true - support
	 * false - not support
	 */
	public boolean isMCCAndMNCSupported() {
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("mcc_mnc_supported")) {
				LogMgr.debug("mcc_mnc_supported has been found");
				return true;
			} else if (debug.exists("mcc_mnc_not_supported")) {
				LogMgr.debug("mcc_mnc_not_supported has been found");
				return false;
			}
		}
		//Get mcc and mnc array
		Resources res = mContext.getResources();
		int mccs[] = res.getIntArray(R.array.mcc);
		int mncs[] = res.getIntArray(R.array.mnc);
		//Get current mcc and mnc
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String op = tm.getNetworkOperator();

		//Check current sim state
		int state = tm.getSimState();
		LogMgr.info(String.format(Locale.JAPAN, "isMCCAndMNCSupported : sim state is %d", state));
		// In debug builds a stored operator value replaces the one reported by the network, but
		// the SIM must still be ready.
		if (LogMgr.isDebugEnabled() && debug.exists(MCC_MNC_VALUE)) {
			op = debug.getValue(MCC_MNC_VALUE);
		}
		if (state != TelephonyManager.SIM_STATE_READY || op == null || op.equals("")) {
			return false;
		}
		// The first three digits are the MCC and the rest the MNC, e.g. 44010 gives MCC 440 and
		// MNC 10.
		int mcc = Integer.parseInt(op.substring(0, 3));
		int mnc = Integer.parseInt(op.substring(3));
		LogMgr.info(String.format(Locale.JAPAN,
				"isMCCAndMNCSupported : current operator is mcc: %d, mnc: %d", mcc, mnc));
		//Check data one by one
		for (int i = 0; i < mccs.length; i++) {
			if (mccs[i] == mcc && mncs[i] == mnc) {
				LogMgr.info("isMCCAndMNCSupported : true");
				return true;
			}
		}
		LogMgr.info("isMCCAndMNCSupported : false");
		return false;
	}

	/**
	 * check SIM Card Insert or not
	 *
	 * @return true - SIM Card is in
	 * false - SIM Card is out
	 */
	public boolean isSIMInserted() {
		if (LogMgr.isDebugEnabled()) {
			// The debug marker can only force true; there is no marker that forces false.
			if (debug.exists("sim_inserted")) {
				LogMgr.debug("sim_inserted has been found");
				return true;
			}
		}

		boolean ret = true;

		// Get current mcc and mnc
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String op = tm.getSimOperator();

		// Check current sim state
		int state = tm.getSimState();
		LogMgr.info(String.format(Locale.JAPAN, "isSIMInserted : sim state is %d", state));

		//Check sim ready, operator
		if ((state != TelephonyManager.SIM_STATE_READY) || (op == null) || op.equals("")) {
			ret = false;
		}
		LogMgr.info("isSIMInserted : " + ret);
		return ret;
	}

	/**
	 * acquire WifiLock
	 */
	public void acquireWifiLock() {
		LogMgr.info("acquire WifiLock");
		if (mWifiLock == null) {
			WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
			// Not reference counted: one release frees the lock however many times it was
			// acquired.
			mWifiLock.setReferenceCounted(false);
		}
		mWifiLock.acquire();
	}

	/**
	 * release WifiLock
	 */
	public void releaseWifiLock() {
		LogMgr.info("release WifiLock");
		if (mWifiLock != null && mWifiLock.isHeld()) {
			mWifiLock.release();
		}
	}

	/**
	 * acquire wakelock is set time
	 *
	 * @param timeoutMills -1:never time out time>-1:timeout time(mills)
	 */
	public void acquireWakeLock(long timeoutMills) {
		LogMgr.info(String.format(Locale.JAPAN, "acquire wakelock %d mills", timeoutMills));
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			// Not reference counted, so one releaseWakeLock call frees it, and a new acquire
			// replaces any earlier timeout.
			mWakeLock.setReferenceCounted(false);
		}
		// A negative timeout holds the lock until released. Zero or more is passed on as a timeout
		// in milliseconds.
		if (timeoutMills < 0) {
			mWakeLock.acquire();
		} else {
			mWakeLock.acquire(timeoutMills);
		}
	}

	/**
	 * release WakeLock
	 */
	public void releaseWakeLock() {
		LogMgr.info("release wakelock");
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
		}
	}

	/**
	 * prepare プロセスでWakeLockを取得します
	 */
	public void acquirePrepareWakeLock(long timeoutMills) {
		LogMgr.debug("called.", timeoutMills);
		if (mPrepareWakeLock == null) {
			PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			// Uses its own tag and lock object, so releasing the main wake lock does not release
			// this one. releaseWakeLock never touches it; it is only ever acquired with a timeout.
			mPrepareWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + "-prepare");
			mPrepareWakeLock.setReferenceCounted(false);
		}
		mPrepareWakeLock.acquire(timeoutMills);
	}

	/**
	 * ネットワーク接続監視を開始・終了する
	 *
	 * @param enabled true:接続監視を開始（複数回開始はない） false:接続監視を終了
	 */
	public void listenNetworkConnection(boolean enabled) {
		LogMgr.debug("called.", enabled);
		if (enabled) {
			/* 開始 */
			if (!mIsReceiverRegistered) {
				NetworkRequest.Builder builder = new NetworkRequest.Builder();
				builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
				builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
				NetworkRequest networkRequest = builder.build();
				// The flag is set before registering, so a second call with true never registers
				// the callback twice.
				mIsReceiverRegistered = true;
				LogMgr.debug("regist NetworkCallback.");
				mConnectivityMgr.registerNetworkCallback(networkRequest, mNetworkCallbackReceiver);
			} else {
				LogMgr.debug("NetworkCallbackReceiver already registered.");
			}
		} else {
			/* 終了 */
			try {
				// The flag is cleared first, so the next enable registers again even if this
				// unregister throws. ConnectivityManager throws IllegalArgumentException for a
				// callback that is not registered, which makes disabling twice harmless.
				mIsReceiverRegistered = false;
				LogMgr.debug("unregist NetworkCallback");
				mConnectivityMgr.unregisterNetworkCallback(mNetworkCallbackReceiver);
			} catch (IllegalArgumentException e) {
				LogMgr.debug("NetworkCallbackReceiver already unregistered.");
			}
		}
	}

	/**
	 * is my application foreground/is my own app foreground?
	 *
	 * @return true - my app is foreground
	 * false - my app is background
	 */
	public boolean isMyApp() {
		LogMgr.enter("");
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processInfoList = am.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
			if (info.processName.equals(mContext.getPackageName())) {
				LogMgr.debug("info : ", info.processName, info.importance);
				// The process whose name equals the package name is foreground when in front, or
				// on top while the device sleeps.
				if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						|| info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_TOP_SLEEPING) {
					LogMgr.exit("return true");
					return true;
				}
			}
		}
		LogMgr.exit("return false");
		return false;
	}

	/**
	 * HttpConnector instance initialization.
	 *
	 * @param url  : request url
	 * @param body : request body
	 * @return : HttpConnector instance
	 */
	public HttpConnector initHttpConnector(String url, byte[] body) {
		HttpConnector http = new HttpConnector();

		String authUser = DmcController.getInstance().getDmNodeAccessor().getAAuthName();
		String authPass = DmcController.getInstance().getDmNodeAccessor().getAAuthSecret();
		// Basic credentials are name and secret joined by ':', then encoded as UTF-8 and Base64.
		String authRawData = authUser + ":" + authPass;
		String authData = Base64.encodeToString(StringUtils.toUtf8ByteArray(authRawData), Base64.NO_WRAP);

		try {
			http.setUrl(url);
		} catch (MalformedURLException e) {
			LogMgr.error("url setting error. " + url, e);
			// A bad URL is turned into DmcException, which this method throws without declaring
			// it.
			throw new DmcException("url setting error. " + url, e);
		}
		http.addHeader("User-Agent", "DoCoMo/UA(DM)1.2/fota");
		http.addHeader("Content-Type", "application/vnd.syncml.dm+wbxml");
		http.addHeader("Authorization", "Basic " + authData);
		http.addHeader("Cache-Control", "no-cache");
		http.addHeader("Accept", "application/vnd.syncml.dm+wbxml, */*");
		http.addHeader("Accept-Language", "en");
		http.addHeader("Accept-Charset", "utf-8");
		http.addHeader("Connection", "close");
		http.setRequestBody(body);

		return http;
	}

	/**
	 * get current call state
	 *
	 * @return true:in call false: call end
	 */
	public boolean isInCall() {
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("is_in_call")) {
				return true;
			}
		}
		mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int callState = mTelephonyMgr.getCallState();
		boolean ret = true;
		// Ringing and off-hook both count as in a call; only idle returns false.
		if (callState == TelephonyManager.CALL_STATE_IDLE) {
			ret = false;
		}
		LogMgr.info("isInCall: " + ret + " ,callState: " + callState);
		return ret;
	}

	/**
	 * Check the current installable time
	 * If the start time is larger than the end time, the window wraps around midnight.
	 * E.g. :start time is 23:00 and end time is 01:00. It's now 00:00. You can install
	 * because it's within 23:00 to 24:00 or 0:00 to 01:00.
	 * @param startMin : Start time (minutes). The number goes from 0 to 1440
	 * @param endMin : End time (minutes). The number goes from 0 to 1440
	 * @return : true : The current time is inside the install window
	 *           false: The current time is outside the install window
	 */
	public boolean canWindowedInstall(int startMin, int endMin) {
		LogMgr.debug("called.", startMin, endMin);
		Calendar c = new GregorianCalendar();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		// Minutes since local midnight, 0 to 1439, e.g. 13:45 gives 825.
		int dayOfMinutes = hour * 60 + min;
		LogMgr.debug("dayOfMinutes", dayOfMinutes);
		// A start later than the end means the window crosses midnight, e.g. 1380..60 accepts
		// 00:30 (30) but not 02:00 (120). Both ends are inclusive, and a start equal to the end
		// accepts only that one minute.
		if (startMin > endMin) {
			if (((startMin <= dayOfMinutes) && (dayOfMinutes <= 1440))
					|| ((0 <= dayOfMinutes) && (dayOfMinutes <= endMin))) {
				return true;
			}
		} else {
			if ((startMin <= dayOfMinutes) && (dayOfMinutes <= endMin)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Judging whether updating packkage can be stored.
	 *
	 * Example:
	 * final String path = getFilesDir().toString();
	 * final long fileNum = 2L*1024*1024*1024;
	 *
	 * @param path: Updating package stored in
	 * @param size: Updating package size
	 * @return: true: Updating package can be stored
	 *          false: Updating package can be not stored
	 */
	public boolean canStoreUpdatePackage(String path, long size) {
		LogMgr.debug("called.", path, size);
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("cannot_store_update_pkg")) {
				LogMgr.debug("cannot_store_update_pkg has been found");
				return false;
			} else if (debug.exists("can_store_update_pkg")) {
				// Only strictly more free space than the package size passes, so an exact fit is
				// refused. Free space is available blocks times block size, e.g. 1000 blocks of
				// 4096 bytes give 4,096,000 bytes. It is measured on the parent of path, so path
				// must end in a file name.
				LogMgr.debug("can_store_update_pkg has been found");
				return true;
			}
		}
		File file = new File(path);
		final StatFs statFs = new StatFs(file.getParent());
		final long freeBytes = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
		LogMgr.debug("Free space size", freeBytes);
		if (freeBytes > size) {
			return true;
		}
		return false;
	}

	/**
	 * Judging whether the directory of updating package pass exists or not.
	 *
	 * @param path : Check path and the path is saved into the updating package
	 * 【Note】Please add the file name after the path
	 * eg：/storage/emulated/0/Android/data/com.ixvano.android.osv/files/osv/osv_0398.zip
	 * @return: true: Exists
	 *          false: Not exists
	 */
	public boolean existsPackagePath(String path) {
		LogMgr.debug("called.", path);
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("is_not_existsPackagePath")) {
				return false;
			} else if (debug.exists("is_existsPackagePath")) {
				return true;
			}
		}
		// A null or empty path is treated as not existing before any File is built.
		if (path == null || path.isEmpty()) {
			return false;
		}
		String dirName = new File(path).getParent();
		LogMgr.debug("dirName=", dirName);
		// Only the directory of the given path is checked, not the file itself.
		File makeDir = new File(dirName);
		return makeDir.exists();
	}

	/**
	 * Get serial number of package.
	 *
	 * @param url: Install package obtained url
	 * @return: Corresponding data or default data
	 */
	public int getSerialNumberOfPackage(String url) {
		LogMgr.debug("called.", url);
		// Takes the first run of four digits that directly follows an underscore, e.g.
		// osv_0398.zip gives 398. With no such run the serial number is 0.
		String regex = "(?<=_)\\d{4}";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(url);
		if (m.find()) {
			LogMgr.debug("Find value is ", m.group());
			return Integer.parseInt(m.group());
		} else {
			LogMgr.warn("Illegal package name pattern. Set default.");
			return 0;
		}
	}

	/**
	 * Check whether the battery is sufficient for downloading the pkg file.
	 *
	 * @return true:Battery is sufficient enough
	 * false:Battery is not sufficient
	 */
	public boolean isBatterySufficientForDL() {
		LogMgr.debug("called.");
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("battery_insufficient_for_download")) {
				LogMgr.debug("isBatterySufficientForDL false");
				return false;
			}
		}
		IntentFilter intentfilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatusIntent = mContext.registerReceiver(null, intentfilter);
		if (batteryStatusIntent == null) {
			LogMgr.warn("Sticky intent empty. Battery status is unknown.");
			return false;
		}
		int batteryLevel, batteryStatus;
		try {
			batteryLevel = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			batteryStatus = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		} catch (NullPointerException e) {
			LogMgr.warn("Battery status is null", e);
			return false;
		}
		LogMgr.debug("Battery level:" + batteryLevel + " status:" + batteryStatus);

		// Battery power <= 20% & not charging
		if (batteryLevel <= BATTERY_LEVEL_DOWNLOAD_ENABLE
				&& batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING) {
			LogMgr.debug("isBatterySufficientForDL", false);
			return false;
		}
		LogMgr.debug("isBatterySufficientForDL", true);
		return true;
	}

	/**
	 * Judging whether is numeric or not
	 *
	 * @param num: Data to be verified
	 * @return: true： numeric
	 * false：not numeric
	 */
	public boolean isNumber(String num) {
		LogMgr.debug("called.", num);
		if (num == null) {
			return false;
		}
		String regex = "^\\d+$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(num);
		// With the anchors, find() succeeds only when the whole string is digits. An empty string
		// is not a number.
		return m.find();
	}

	/**
	 * Judging whether communication restriction is set in AndroidOS
	 *
	 * @return: true: communication restriction is set
	 * false: communication restriction is not set
	 */
	@TargetApi(Build.VERSION_CODES.N)
	public boolean isRestrictBackgroundData() {
		int status = mConnectivityMgr.getRestrictBackgroundStatus();
		boolean metered = mConnectivityMgr.isActiveNetworkMetered();
		LogMgr.debug("status =", status, metered);
		// True only when Data Saver restricts this app and the active network is metered. A
		// restriction on an unmetered network returns false.
		return (status == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED && metered);
	}

	/**
	 * Show data usage page
	 */
	public void showDataSettings() {
		LogMgr.debug("called.");
		String name = mContext.getPackageName();
		Intent intent = new Intent(Settings
				.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
				Uri.parse("package:" + name));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/**
	 * check preboot mode
	 *
	 * @return : true:  preboot mode
	 * false: not preboot mode
	 */
	public boolean isDirectBoot() {
		LogMgr.debug("called.");
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("directboot_mode_on")) {
				LogMgr.debug("directboot_mode_on ON");
				return true;
			}
		}
		if (isNAndUp) {
			DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(
					Context.DEVICE_POLICY_SERVICE);
			final int encryptionStatus = dpm.getStorageEncryptionStatus();
			LogMgr.debug("encryptionStatus:", encryptionStatus);
			// Direct boot mode is file-based (per-user) encryption on N or later before the user
			// unlocks the device.
			if (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER
					&& !mContext.getSystemService(UserManager.class).isUserUnlocked()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * return file name after download
	 *
	 * @param url : url for downloading
	 * @return : fileName
	 */
	public String getFileName(String url) {
		LogMgr.debug("called. url:", url);
		try {
			URL downloadUrl = new URL(url);
			String path = downloadUrl.getPath();
			// Returns the text after the last '/' of the URL path, e.g. path /a/b/osv_0398.zip
			// gives osv_0398.zip. A path ending in '/' or an empty path gives "".
			return path.substring(path.lastIndexOf('/') + 1, path.length());
		} catch (MalformedURLException e) {
			LogMgr.error("URL parse failed.");
			// An unparsable URL also gives an empty name, so callers must handle "".
			return "";
		}
	}

	/**
	 * reboot
	 */
	public void reboot() {
		PowerManager manager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		manager.reboot(null);
	}

	/**
	 * get screen pining for lockTask mode
	 *
	 * @return : true Screen pining is on, false no Screen pining
	 */
	public boolean isScreenPinning() {
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("is_Screen_Pinning")) {
				LogMgr.debug("is_Screen_Pinning true");
				return true;
			}
		}
		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		int lockTaskModeState = am.getLockTaskModeState();
		LogMgr.debug("lockTaskModeState =", lockTaskModeState);
		// Any lock task state other than none counts, both pinned and fully locked.
		return lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE;
	}

	/**
	 * Check whether need apn is changed
	 *
	 * @return: true: need apn is changed.
	 * false: need apn is not changed.
	 */
	public boolean isNeedApnChange() {
		LogMgr.debug("called.");
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("need_apn_change")) {
				LogMgr.debug("need_apn_change has been found");
				return true;
			} else if (debug.exists("not_need_apn_change")) {
				LogMgr.debug("not_need_apn_change has been found");
				return false;
			}
		}
		int network = getConnectedNetworks();
		LogMgr.debug("network", network);
		// Wi-Fi never needs an APN change. On cellular a change is needed when the preferred APN
		// is not in the supported list. With no usable connection a change is needed only when a
		// ready SIM belongs to a supported operator.
		switch (network) {
			case OSV_BEARER_WIFI:
				// Do not check because it is not effected at wifi.
				return false;
			case OSV_BEARER_LTE:
			case OSV_BEARER_3G:
				return !isAPNSupported();
			case 0:
			default:
				if (!isSIMInserted()) { return false; }
				if (!isMCCAndMNCSupported()) { return false; }
				return true;
		}
	}

	/**
	 * Get current Screen ON/OFF information.
	 *
	 * @return : true  screen is on
	 * false screen is off
	 */
	public boolean isScreenOn() {
		LogMgr.debug("called.");
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("screen_on")) {
				LogMgr.debug("screen_on has been found");
				return true;
			} else if (debug.exists("screen_off")) {
				LogMgr.debug("screen_off has been found");
				return false;
			}
		}
		PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		boolean result = powerManager.isInteractive();
		LogMgr.debug("LCD State", result);
		return result;
	}

	/**
	 * Judging whether screen is locked or not.
	 *
	 * @return: true: Screen is locked.
	 * false: Screen is not locked.
	 */
	public boolean isScreenLocked() {
		LogMgr.debug("called.");
		if (LogMgr.isDebugEnabled()) {
			if (debug.exists("screen_locked")) {
				LogMgr.debug("screen_locked has been found");
				return true;
			} else if (debug.exists("screen_unlocked")) {
				LogMgr.debug("screen_unlocked has been found");
				return false;
			}
		}
		KeyguardManager keyguardManager = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
		boolean result = keyguardManager.isKeyguardLocked();
		LogMgr.debug("Screen Lock State", result);
		return result;
	}

	/**
	 * SCREEN_ON設定有効化・無効化
	 *
	 * @param window : 任意のアクテビティWindow
	 */
	public void setKeepScreenSetting(Window window, boolean flag) {
		LogMgr.debug("called.", flag);
		if (flag) {
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

}
