/*
 * Keeps one payment mapping and its netbanking code for each flow, wallet or the other, in static
 * fields shared by the whole process. setPaymentMapping stores the pair for the flow named by its
 * flag. getPaymentMapping picks the flow from PaymentOptionsSelector.isWallet and returns the
 * mapping only while the requested code matches the stored one; otherwise it drops the stored
 * mapping and returns null.
 */
package com.calrador.android;

import android.app.Application;

import com.calrador.android.model.PaymentsMappingAPIResponse.PaymentsMapping;

public class MyApp extends Application {
	private static PaymentsMapping paymentsMappingDataWallet;
	private static PaymentsMapping paymentsMappingDataZaakpay;

	private static String paymentsMappingNBCodeWallet;
	private static String paymentsMappingNBCodeZaakpay;

	public static void setPaymentMapping(boolean isWallet, PaymentsMapping paymentsMappingData, String nbCode) {
		// Codes flagged by Utils.isNull are stored as "", so the later equals checks compare
		// against a string.
		nbCode = sanitized(nbCode);
		if (isWallet) {
			MyApp.paymentsMappingDataWallet = paymentsMappingData;
			MyApp.paymentsMappingNBCodeWallet = nbCode;
		} else {
			MyApp.paymentsMappingDataZaakpay = paymentsMappingData;
			MyApp.paymentsMappingNBCodeZaakpay = nbCode;
		}
	}

	private static String sanitized(String nbcode) {
		if(Utils.isNull(nbcode)) {
			return "";
		}
		return nbcode;
	}

	public static PaymentsMapping getPaymentMapping() {
		String url = "";
		if (PaymentOptionsSelector.isWallet) {
			url = paymentsMappingNBCodeWallet;
		} else {
			url = paymentsMappingNBCodeZaakpay;
		}
		// The stored code itself is passed, so this matches unless no code was ever stored for the
		// current flow.
		return getPaymentMapping(url);
	}

	public static PaymentsMapping getPaymentMapping(String nbCode) {
		nbCode = sanitized(nbCode);
		if (PaymentOptionsSelector.isWallet) {
			// A mismatch clears the cached mapping, so a later call with the old code also gets
			// null until setPaymentMapping runs again.
			if (!nbCode.equals(paymentsMappingNBCodeWallet)) {
				paymentsMappingDataWallet = null;
			}
			return paymentsMappingDataWallet;
		} else {
			if (!nbCode.equals(paymentsMappingNBCodeZaakpay)) {
				paymentsMappingDataZaakpay = null;
			}
			return paymentsMappingDataZaakpay;
		}
	}
}
