/*
 * Lets the user pick one of two accounts parsed from the extraData intent extra, then
 * authenticates that pick through a chain of server calls. onCreateView parses and shows the
 * accounts, a tap on a row sets selectedAccount, and continue runs doUserAuth. doUserAuth writes
 * the chosen email and cell into WalletRequestHandler's static fields and starts
 * TokenVerificationServerCaller with a checkuser request. A success code returns the token and
 * balance through the listener, while login case 2 or 5 chains into requestOTP and
 * OTPServerCaller, whose success hands an OTPLogin intent to the listener. Server failures go out
 * through returnFailureBack as RESULT_CANCELED, and setIntent and setListener must be called
 * before the view is created.
 */
package com.calrador.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calrador.android.model.ServerCallResponse;

import org.apache.http.message.BasicNameValuePair;

/**
 * Case4: user has been registered with both email and cell both. Here ask user
 * to choose from the two. Select desired radio button and then redirect to
 * userAuthentication. 1. If userAuthentication is valid and works fine then do
 * desired task, 2. but if the response has Login case 2 or 5, request an OTP
 * and pass the user on to the OTP login.
 * 
 */
public class LoginCase4Handler extends Fragment implements View.OnClickListener {

	/**
	 * The host receives the final outcome through onCase4Result, and through onCase4OtpRequested
	 * an intent aimed at OTPLogin when the chosen account must continue with an OTP.
	 */
	public interface LoginCase4Listener {
		void onCase4Result(int resultCode, Intent intent);

		void onCase4OtpRequested(Intent intent);
	}

	/** Data recieved from merchant at start **/
	private String emailFromMerchant, cellFromMerchant;

	/** Accounts parsed from extraData **/
	private String email1, cell1, email2, cell2;

	/**
	 * selectedAccount : 1 is for first pickup choice and 2 for second pickup
	 * choice. None is selected at start
	 */
	private int selectedAccount;

	/**
	 * Set in onAttach and used as the context for dialogs, toasts and server calls, and to reach
	 * the host activity's intent when parsing fails.
	 */
	private Activity _activity;
	private LoginCase4Listener listener;
	/**
	 * Supplies extraData, email and cell; onCreateView reads it unconditionally, so setIntent must
	 * run first.
	 */
	private Intent intent;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this._activity = activity;

	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public void setListener(LoginCase4Listener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When the fragment is recreated from saved state, no view is built.
		if (savedInstanceState != null) {
			return null;
		}
		View root = inflater.inflate(R.layout.activity_login_case_4, container,
				false);
		root.findViewById(R.id.btn_case4_continue).setOnClickListener(this);
		root.findViewById(R.id.rlayout_case4_1).setOnClickListener(this);
		root.findViewById(R.id.rlayout_case4_2).setOnClickListener(this);

		// The merchant values are read before parsing because the display branch below compares
		// emailFromMerchant with email1.
		String extraData = intent.getStringExtra("extraData");
		emailFromMerchant = intent.getStringExtra("email");
		cellFromMerchant = intent.getStringExtra("cell");

		TextView tvEmail1 = (TextView) root.findViewById(R.id.txt_case4_email_1);
		TextView tvPh1 = (TextView) root.findViewById(R.id.txt_case4_ph_1);

		TextView tvEmail2 = (TextView) root.findViewById(R.id.txt_case4_email_2);
		TextView tvPh2 = (TextView) root.findViewById(R.id.txt_case4_ph_2);

		// On malformed extraData the text views are blanked, and parseString has already sent the
		// user back to the merchant app with code 99.
		if (!parseString(extraData)) {
			tvEmail1.setText("");
			tvPh1.setText("");
			tvEmail2.setText("");
			tvPh2.setText("");
			return root;
		}
		/** show merchant-supplied values plainly, mask the others **/
		if (emailFromMerchant.equals(email1)) {
			tvEmail1.setText(email1);
			tvPh1.setText(Utils.mask(cell1));
			tvEmail2.setText(Utils.mask(email2));
			tvPh2.setText(cell2);
		} else {
			tvEmail1.setText(Utils.mask(email1));
			tvPh1.setText(cell1);
			tvEmail2.setText(email2);
			tvPh2.setText(Utils.mask(cell2));
		}

		return root;

	}

	/**
	 * Following four data values come from extraData (email~cell#email~cell)
	 * and will be stored here: email1, cell1, email2, cell2
	 */
	private boolean parseString(String extraData) {
		try {
			// "a@x~111#b@y~222" yields email1 a@x, cell1 111, email2 b@y and cell2 222; fewer than
			// two #-parts or a part without ~ throws ArrayIndexOutOfBoundsException, and a null
			// extraData throws NullPointerException, both caught below.
			String[] splitOuter = extraData.split("#");

			String account1 = splitOuter[0];
			String[] splitAc1 = account1.split("~");
			email1 = splitAc1[0];
			cell1 = splitAc1[1];

			String account2 = splitOuter[1];
			String[] splitAc2 = account2.split("~");
			email2 = splitAc2[0];
			cell2 = splitAc2[1];

		} catch (Exception e) {
			e.printStackTrace();
			// Any parse error sends result code 99 to the merchant app through the host activity's
			// intent and returns false, so the caller stops filling the views.
			Services.returnToMerchantApp(_activity.getIntent(),
					"99", "Unexpected Error", _activity);
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		/** It will do user Authentication. if this is valid, then proceed **/
		if (v.getId() == R.id.btn_case4_continue) {
			// selectedAccount starts at 0, so continue is refused until a row has been tapped.
			if (selectedAccount != 1 && selectedAccount != 2) {
				UIFunctions.showToast(_activity, "Please select an acount");
				return;
			}
			doUserAuth();

		} else if (v.getId() == R.id.rlayout_case4_1) {
			// Row taps set the radio buttons by hand, so exactly one is checked and
			// selectedAccount matches it.
			RadioButton rb1 = (RadioButton) getView().findViewById(
					R.id.rb_case4_1);
			rb1.setChecked(true);
			RadioButton rb2 = (RadioButton) getView().findViewById(
					R.id.rb_case4_2);
			rb2.setChecked(false);
			selectedAccount = 1;
		} else if (v.getId() == R.id.rlayout_case4_2) {
			RadioButton rb1 = (RadioButton) getView().findViewById(
					R.id.rb_case4_1);
			rb1.setChecked(false);
			RadioButton rb2 = (RadioButton) getView().findViewById(
					R.id.rb_case4_2);
			rb2.setChecked(true);
			selectedAccount = 2;
		}

	}

	/**
	 * if email from merchant and email selected is equal then there should be
	 * secondaryCell type and if emailFromMerchant and email selected are not
	 * equal then there will always be secondaryEmail type
	 */
	public void doUserAuth() {
		// Any selectedAccount other than 1 falls to account 2, but onClick calls this only after
		// checking for 1 or 2. The chosen pair stays in WalletRequestHandler's static fields,
		// which the OTP intent reads later.
		if (selectedAccount == 1) {
			WalletRequestHandler.email = email1;
			WalletRequestHandler.cell = cell1;
		} else {
			WalletRequestHandler.email = email2;
			WalletRequestHandler.cell = cell2;
		}
		BasicNameValuePair secondary;
		// If the chosen account's email is the merchant's, the merchant cell is sent as
		// secondaryCell; otherwise the merchant email is sent as secondaryEmail.
		if (emailFromMerchant.equals(WalletRequestHandler.email)) {
			secondary = new BasicNameValuePair("secondaryCell",
					cellFromMerchant);
		} else {
			secondary = new BasicNameValuePair("secondaryEmail",
					emailFromMerchant);
		}

		// The token stored earlier for the chosen email is looked up through Services.getToken and
		// sent along with action checkuser.
		String existingToken = Services.getToken(WalletRequestHandler.email,
				_activity);
		try {
			new TokenVerificationServerCaller()
					.execute(new BasicNameValuePair("token", existingToken),
							secondary, new BasicNameValuePair("action",
									"checkuser"), new BasicNameValuePair(
									"requestid", Services
											.getMobikwikRequestId(_activity)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void requestOTP() {
		// Without a connection nothing is requested and the failure goes back with code "98".
		if (!Network.isConnected(_activity)) {
			returnFailureBack("98", "User Internet Not Working");
			return;
		}
		// The reply is handled in OTPServerCaller.onPostExecute on the UI thread.
		new OTPServerCaller().execute(new BasicNameValuePair("action",
				"getotp"));
	}

	/**
	 * OTPServerCaller class is for requesting an otp for the user
	 * Parses response for the same
	 **/
	class OTPServerCaller extends AsyncTask<BasicNameValuePair, Void, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(_activity, "",
					"Processing your request...", true);
			dialog.show();
		}

		@Override
		protected void onPostExecute(String jsonResponse) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// A null response shows a dialog that cannot be cancelled, and its OK button reports
			// code 98; the return skips further handling only when the dialog was shown.
			if (jsonResponse == null) {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							_activity);
					builder.setMessage("Please check your internet connection")
							.setCancelable(false)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Error!")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											LoginCase4Handler
													.this
													.returnFailureBack(
															"98",
															"User Internet Not Working");

										}
									});
					AlertDialog alert = builder.create();
					alert.show();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ServerCallResponse otpCallResp = ServerCallHelper
					.parseResponseJson(jsonResponse);
			// Status code 0 means success: the OTPLogin intent carries the primary cell from the
			// server plus the merchant name, email and mode from WalletRequestHandler, and the
			// host decides how to start it.
			if ("0".equals(otpCallResp
					.getStatuscode())) {

				Intent otpIntent = new Intent();
				otpIntent.setClass(_activity.getBaseContext(), OTPLogin.class);
				otpIntent.putExtra("primaryCell", otpCallResp.getBody()
							.getPrimarycell());
				otpIntent.putExtra("merchantname",
						WalletRequestHandler.merchantname);
				otpIntent.putExtra("email", WalletRequestHandler.email);
				otpIntent.putExtra("mode", WalletRequestHandler.mode);
					listener.onCase4OtpRequested(otpIntent);
				

			} else {
				// Any other code passes the server's status code and message straight back as a
				// cancelled result.
				String statusMsg = otpCallResp
						.getBody().getStatusmessage();
				String statusCode = otpCallResp.getStatuscode();
				returnFailureBack(statusCode, statusMsg);
			}
		}

		@Override
		protected String doInBackground(BasicNameValuePair... nameValuePairs) {
			return ServerCallHelper.doBackgroundTask(
					WalletRequestHandler.mode, nameValuePairs);
		}
	}

	/**
	 * Results go only to the listener given to setListener, which must be set before any result
	 * arrives.
	 */
	public void setResult(int resultCode, Intent resultdata) {
		listener.onCase4Result(resultCode, resultdata);
	}

	/**
	 * The statuscode and statusmessage extras are delivered as RESULT_CANCELED; codes passed in
	 * include 98 for no connection, 60 for a generic authentication failure, and codes from the
	 * server.
	 */
	public void returnFailureBack(String statusCode, String statusMsg) {
		Intent data = new Intent();
		data.putExtra("statuscode", statusCode);
		data.putExtra("statusmessage", statusMsg);
		setResult(Activity.RESULT_CANCELED, data);
	}

	private class TokenVerificationServerCaller extends
			AsyncTask<BasicNameValuePair, Void, String> {
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(_activity, "",
					"Processing your request...", true);
			dialog.show();
		}

		@Override
		protected void onPostExecute(String jsonResponse) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (jsonResponse == null) {
				// The network-failure JSON constant replaces null, so if the dialog cannot be
				// shown, the parsing below works on that constant.
				jsonResponse = Constants.JSON_RESPONSE_NET_FAILURE;
				AlertDialog.Builder builder;
				try {
					builder = new AlertDialog.Builder(_activity);
					builder.setMessage("Please check your internet connection")
							.setCancelable(false)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Error!")
							.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											LoginCase4Handler
													.this
													.returnFailureBack(
															"98",
															"User Internet Not Working");
										}
									});
					AlertDialog alert = builder.create();
					alert.show();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ServerCallResponse userAuthCall = ServerCallHelper
					.parseResponseJson(jsonResponse);
			// Status code 0 returns the token, wallet balance and semi-closed flag (as converted);
			// otherwise login case 2 or 5 requests an OTP, and anything else is a failure.
			if ("0".equalsIgnoreCase(userAuthCall
					.getStatuscode())) {

				Intent resultdata = new Intent();
				resultdata.putExtra("token", userAuthCall.getBody().getToken());

				resultdata.putExtra("walletBalance",
						userAuthCall.getBody().getWalletBalance());
				resultdata.putExtra("converted", userAuthCall.getBody()
						.getIsSemiClosed());
				setResult(Activity.RESULT_OK, resultdata);

			} else if ("2".equalsIgnoreCase(userAuthCall
					.getBody().getLoginCase())
					|| "5".equalsIgnoreCase(userAuthCall
							.getBody().getLoginCase())) {
				requestOTP();

			} else {
				String failureMsg = userAuthCall.getBody()
						.getStatusmessage();
				String failureCode = userAuthCall.getStatuscode();
				// A message that Services.isValidString rejects is replaced by code 60 with a
				// generic text, and the server's code is dropped.
				if (Services.isValidString(failureMsg)) {
					returnFailureBack(failureCode, failureMsg);
				} else {
					returnFailureBack(
							"60",
							"User Authentication Failed");
				}
			}
		}

		@Override
		protected String doInBackground(BasicNameValuePair... nameValuePairs) {
			// The name-value pairs are sent to the server for WalletRequestHandler.mode off the UI
			// thread, and the string result goes to onPostExecute.
			return ServerCallHelper.doBackgroundTask(WalletRequestHandler.mode,
					nameValuePairs);
		}
	}
}
