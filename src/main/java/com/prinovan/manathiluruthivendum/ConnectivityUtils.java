/*
 * Reports whether an active network is connected, using a context stored by setContext; before
 * that call it always answers false.
 */
package com.prinovan.manathiluruthivendum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtils {
	private static Context context;

	static void setContext(Context applicationContext) {
		context = applicationContext;
	}

	static boolean isNetworkAvailable() {
		if (context == null) {
			return false;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
