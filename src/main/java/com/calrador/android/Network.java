package com.calrador.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class Network {

	/**
	 * True when the device has a connected network, or always when the merchant set
	 * disableConnectionCheck to "true".
	 */
	public static boolean isConnected(Context context) {
		if (String.valueOf(true).equalsIgnoreCase(CalraDorRequestHandler.disableConnectionCheck)) {
			return true;
		}
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static String getResponseFromQuery(Context context, String url) {
		return getResponseFromQuery(context, url, null);
	}

	/**
	 * Body of a GET of url on HTTP 200. Otherwise one of the Constants.CONNECTION_* texts:
	 * CONNECTION_ERROR when offline, CONNECTION_TIMED_OUT on a time-out, CONNECTION_ERROR_DATA
	 * on any other failure.
	 */
	public static String getResponseFromQuery(Context context, String url, String userAgent) {
		if (!isConnected(context)) {
			return Constants.CONNECTION_ERROR;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			if (userAgent != null) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return Constants.CONNECTION_ERROR_DATA;
			}
			return Services.convertStreamToString(connection.getInputStream());
		} catch (SocketTimeoutException e) {
			return Constants.CONNECTION_TIMED_OUT;
		} catch (IOException e) {
			e.printStackTrace();
			return Constants.CONNECTION_ERROR_DATA;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * False for an empty response or one of the CONNECTION_* texts; with showError the buyer is
	 * told why in a toast.
	 */
	public static boolean validateNetworkResponse(Context context, String response, boolean showError) {
		String error = null;
		if (Utils.isNull(response)) {
			error = Constants.GENERIC_ERROR;
		} else if (response.equals(Constants.CONNECTION_ERROR) || response.equals(Constants.CONNECTION_ERROR_DATA)
				|| response.equals(Constants.CONNECTION_TIMED_OUT)) {
			error = response;
		}
		if (error != null && showError) {
			UIFunctions.showToast(context, error);
		}
		return error == null;
	}
}
