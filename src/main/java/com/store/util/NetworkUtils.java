/*
 * Reports true only when the device has an active network that is currently connected. A null
 * context or a missing ConnectivityManager gives false.
 */
package com.store.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/**
	 * 检查网络连接是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean isNetworkAvailable = false;
		try {
			if (context != null) {
				ConnectivityManager connectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);

				if (connectivityManager != null) {
					NetworkInfo networkInfo = connectivityManager
							.getActiveNetworkInfo();
					/*
					 * 如果没有可用网络，会处理为null，但有网络而无网络连接时，networkInfo不为null而是连接状态标记为false
					 */
					if (networkInfo != null && networkInfo.isConnected()) {
						isNetworkAvailable = true;
					} else {
						isNetworkAvailable = false;
					}
				}
			}
		} catch (NoSuchFieldError e) {
			e.printStackTrace();
		}
		return isNetworkAvailable;
	}
}
