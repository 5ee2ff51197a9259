package com.calrador.android;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Makes values safe for the "name=value&" strings the SDK builds by hand.
 */
public class ParamSanitizer {

	/**
	 * Keeps letters, digits, space and @ . _ - only, so a value cannot add or split a pair.
	 */
	public static String sanitizeParam(String param) {
		if (param == null) {
			return null;
		}
		return param.replaceAll("[^A-Za-z0-9@._\\- ]", "");
	}

	/**
	 * Encodes a whole URL, or any value, so it can travel as one parameter's value.
	 */
	public static String SanitizeURLParam(String url) {
		if (url == null) {
			return null;
		}
		try {
			return URLEncoder.encode(url, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
