/*
 * Holds the wallet server's reply: a status code string and a Body of string fields, such as
 * token, wallet balance and status message, which are read only through getters.
 */
package com.calrador.android.model;

/**
 * Reply of the wallet server's sdkauth.do, as ServerCallHelper.parseResponseJson reads it:
 * {"statuscode":"0","body":{"statusmessage":"...","token":"...",...}}.
 */
public class ServerCallResponse {

	private String statuscode;
	private Body body;

	public String getStatuscode() {
		return statuscode;
	}

	/**
	 * Never null, so callers can read the body of any reply.
	 */
	public Body getBody() {
		// A reply without a body gets a new empty Body on each call, so every getter on it returns
		// null rather than the caller hitting a NullPointerException.
		return body == null ? new Body() : body;
	}

	public static class Body {
		private String statusmessage, token, walletBalance, isSemiClosed, retryOtp, loginCase, email, accountDetails,
				primarycell, requestid;

		public String getStatusmessage() {
			return statusmessage;
		}

		public String getToken() {
			return token;
		}

		public String getWalletBalance() {
			return walletBalance;
		}

		public String getIsSemiClosed() {
			return isSemiClosed;
		}

		public String getRetryOtp() {
			return retryOtp;
		}

		public String getLoginCase() {
			return loginCase;
		}

		public String getEmail() {
			return email;
		}

		public String getAccountDetails() {
			return accountDetails;
		}

		public String getPrimarycell() {
			return primarycell;
		}

		public String getRequestid() {
			return requestid;
		}
	}
}
