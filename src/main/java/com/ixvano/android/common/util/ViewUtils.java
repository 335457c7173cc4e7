/*
 * Shows a long-duration toast and returns it; Action is a no-argument callback interface.
 */
package com.ixvano.android.common.util;

import android.content.Context;
import android.widget.Toast;

public class ViewUtils {
	public interface Action {
		public void action();
	}

	public static Toast showToast(Context context, String toastMessage) {
		Toast toast = Toast.makeText(context, toastMessage, Toast.LENGTH_LONG);
		toast.show();
		return toast;
	}

	
}
