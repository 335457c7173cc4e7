/*
 * Singleton that, once setup supplies a Context, lists which of the app's requested permissions
 * are dangerous and not yet granted. It also tracks whether a system permission dialog is showing.
 * Its button reports "permission_granted" at once when nothing is denied; otherwise it requests
 * the denied set. The result callback then reports granted or denied to EventManager. MainActivity
 * and ProcessingUIHelper read and clear the same dialog flag when they tear down during a request.
 */
package com.ixvano.android.osv;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.ixvano.android.common.util.DmcException;
import com.ixvano.android.common.util.LogMgr;
import com.ixvano.android.osv.controller.EventManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PermissionManager
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionManager {

	private static final boolean DEBUG = false;
	private Context context = null;
	private PackageManager packageManager = null;
	/**
	 * True from the moment a request is launched until the result callback, MainActivity.onStop or
	 * ProcessingUIHelper.destroyActivity clears it.
	 */
	private boolean reqPermissions = false;
	private static final PermissionManager sInstance = new PermissionManager(); 

	/**
	 * Get Instance for Singleton
	 * @return Instance
	 */
	public static PermissionManager getInstance() {
		return sInstance;
	}
	
	/**
	 * setup
	 * @param context Context
	 */
	public void setup(Context context) {
		// Must run before any query, since context and packageManager are null until then.
		this.context = context;
		packageManager = context.getPackageManager();
	}
	
	/**
	 * checkPermissions
	 * @return true if no dangerous permission is denied
	 */
	public boolean checkPermissions() {
		try {
			String[] deniedPermissions = getDeniedPermissions(context.getPackageName());
			LogMgr.debug("deniedPermissions = ", Arrays.toString(deniedPermissions));
			return deniedPermissions.length <= 0;
		} catch (PackageManager.NameNotFoundException e) {
			LogMgr.warn("Check permission error.", e);
			// A lookup failure is rethrown unchecked as DmcException rather than reported as
			// denied.
			throw new DmcException("Check permission error.", e);
		}
	}

	/**
	 * getDeniedPermissions
	 * @return String[]
	 */
	public String[] getDeniedPermissions() {
		try {
			return getDeniedPermissions(context.getPackageName());
		} catch (PackageManager.NameNotFoundException e) {
			LogMgr.warn("Get permission error.", e);
			throw new DmcException("Get permission error.", e);
		}
	}
	
	public String[] getDeniedPermissions(String packageName) throws PackageManager.NameNotFoundException {
		// Requested, then filtered to dangerous, then filtered to not granted. Example: requested
		// {A, B, C} with only B dangerous and B not granted gives [B].
		String[] permissions = getDangerousPermissions(packageName);

		List<String> deniedList = new ArrayList<>();
		for (String permission: permissions) {
			int chk = packageManager.checkPermission(permission, packageName);
			if (chk != PackageManager.PERMISSION_GRANTED) {
				deniedList.add(permission);
			}
		}
		
		return deniedList.toArray(new String[deniedList.size()]);
	}

	public String[] getDangerousPermissions(String packageName) throws PackageManager.NameNotFoundException {
		String[] permissions = getPermissions(packageName);
		
		List<String> dangerousList = new ArrayList<>();

		for (String permission: permissions) {
			// An unknown permission name makes getPermissionInfo throw NameNotFoundException,
			// which aborts the whole list. getProtection gives the base level without flag bits,
			// so dangerous permissions carrying extra flags still count.
			PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, PackageManager.GET_META_DATA);
			int protectionLevel = permissionInfo.getProtection();
			LogMgr.debug("protectionLevel :" + protectionLevel);
			if (protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
				dangerousList.add(permission);
			}
		}
		
		return dangerousList.toArray(new String[dangerousList.size()]);
	}
	
	public String[] getPermissions(String packageName) throws PackageManager.NameNotFoundException {
		PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
		return packageInfo.requestedPermissions;
	}

	/**
	 * setPermissionsDialogDisplayed
	 * @param req boolean
	 */
	public void setPermissionsDialogDisplayed(boolean req){
		this.reqPermissions = req;
	}

	/**
	 * isPermissionsDialogDisplayed
	 * @return boolean
	 */
	public boolean isPermissionsDialogDisplayed(){
		return reqPermissions;
	}

	/**
	 * Fragment for Permissions Request Dialog.
	 */
	public static class PermissionFragment extends Fragment implements View.OnClickListener {
		/**
		 * Limits each fragment instance to one permission event, whichever of onClick or the
		 * result callback sends it first.
		 */
		private boolean mIsEventSent = false;
		private Context mContext;
		
		public PermissionFragment() {
			super();
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			mContext = context;
		}

		@Override
		public void onDetach() {
			super.onDetach();
			mContext = null;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			LogMgr.debug("called.");

			View v = inflater.inflate(R.layout.permission, container,
					false);

			v.findViewById(R.id.S54_PermissionButton)
					.setOnClickListener(this);

			return v;
		}

		/**
		 * Callback for View.OnClickListener
		 * @param v View
		 */
		@Override
		public void onClick(View v) {
			LogMgr.debug("called.", v.getId());
			
			// Throws DmcException when the package lookup fails.
			String[] deniedPermissions = PermissionManager.getInstance().getDeniedPermissions();
			LogMgr.debug("deniedPermissions =", Arrays.toString(deniedPermissions));
			if(deniedPermissions.length == 0) {
				if (mIsEventSent) return;
				mIsEventSent = true;
				EventManager.getInstance().eventHandler("permission_granted");
			} else {
				// The shared flag stops a second request while one is still pending.
				if(PermissionManager.getInstance().isPermissionsDialogDisplayed()) {
					LogMgr.debug("PermissionDialog already displayed");
				} else {
					// Request code 1000 is not checked when the result arrives.
					requestPermissions(deniedPermissions,1000);
					PermissionManager.getInstance().setPermissionsDialogDisplayed(true);
				}
			}
		}

		/**
		 * Callback for pushing Accept or Cancel.
		 * @param requestCode request code(Unused.) 
		 * @param permissions list of permissions.
		 * @param grantResults grant result of permission
		 */
		@Override
		public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,
				@NonNull int[] grantResults) {
			LogMgr.debug("called.", requestCode, Arrays.toString(grantResults));
			// An interrupted request gives no results and counts as denied.
			boolean denied = grantResults.length == 0;
			// The flag is cleared before the mIsEventSent check, so a later click can request
			// again even after an event was sent.
			PermissionManager.getInstance().setPermissionsDialogDisplayed(false);

			// Any result that is not granted means denied. Example: [GRANTED, DENIED] reports
			// "permission_denied".
			for (int result: grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					denied = true;
					break;
				}
			}

			if (mIsEventSent) return;
			mIsEventSent = true;

			if (denied) {
				EventManager.getInstance().eventHandler("permission_denied");
			} else {
				EventManager.getInstance().eventHandler("permission_granted");
			}
		}

		
	}
}
