package com.calrador.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calrador.android.model.ServerCallResponse;

import org.apache.http.message.BasicNameValuePair;

/**
 * Case3: User Has two separate accounts with same phone number One account is
 * with old mail id(rather we say previous in code) and other is with new
 * email(rather we say new in code)
 * 
 * Here We will send user an OTP on his phone number, after verifying which he
 * has following options:<br>
 * 1. Keep the account with previous email after re-typing that email<br>
 * 2. Use the new email and block the previous email account
 */

public class LoginCase3Handler extends Fragment implements View.OnClickListener {

	/**
	 * Receives the final result of this flow; setListener must be called before any server reply
	 * arrives.
	 */
	public interface LoginCase3Listener {
		void onCase3Result(int resultCode, Intent data);
	}

	private Intent intent;

	/** Data recieved from merchant at start **/
	private String emailNew, conflictedCell;
	private Activity _activity;
	private LoginCase3Listener listener;

	/** Email of the previous account, parsed from extraData **/
	private String emailPrevious;

	/** OTP and Email Verification variables **/
	private String strTypedEmail, strOTP;

	/**
	 * isOldUser is true when the user chose to keep the previous email
	 * account
	 **/
	private boolean isOldUser;

	/** ViewFlipper to switch between views **/
	private ViewFlipper vfContainer;

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public void setListener(LoginCase3Listener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this._activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When recreated from saved state no view is built. On a fresh start setIntent must
		// already have been called, since intent is read below.
		if (savedInstanceState != null) {
			return null;
		}
		View root = inflater.inflate(R.layout.activity_login_case_3, container,
				false);
		/** to send otp **/
		root.findViewById(R.id.btn_case3_sendOTP).setOnClickListener(this);
		/** to verify otp and goto next view **/
		root.findViewById(R.id.btn_case3_continue).setOnClickListener(this);
		/** do command for userOption for previous account **/
		root.findViewById(R.id.btn_case3_yes).setOnClickListener(this);
		/** do command for userOption for second email **/
		root.findViewById(R.id.btn_case3_no).setOnClickListener(this);
		/** log in with the previous account after re-typing its email **/
		root.findViewById(R.id.btn_case3_login).setOnClickListener(this);

		vfContainer = (ViewFlipper) root.findViewById(R.id.vf_case3_container);
		emailNew = intent.getStringExtra("email");
		conflictedCell = intent.getStringExtra("cell");
		String extraData = intent.getStringExtra("extraData");
		// On a parse failure parseString has already sent the user back to the merchant app, so
		// the labels stay unfilled.
		if (!parseString(extraData))
			return root;
		EditText ph = (EditText) root.findViewById(R.id.edit_case3_ph);
		ph.setText(conflictedCell);
		TextView tvmail = (TextView) root.findViewById(R.id.edit_case3_email);
		// The previous email is shown only through Utils.mask, on both the OTP screen and the
		// retype screen.
		tvmail.setText(Utils.mask(emailPrevious));
		TextView tvmail2 = (TextView) root
				.findViewById(R.id.edit_case3_email2);
		tvmail2.setText(Utils.mask(emailPrevious));
		TextView tvotpmsg = (TextView) root
				.findViewById(R.id.txt_case3_otp_msg);
		tvotpmsg.setText("Please enter One Time Password sent to your mobile no. "
				+ conflictedCell);

		return root;
	}

	/** extraData has the form email~cell#email~cell **/
	private boolean parseString(String extraData) {

		try {
			String[] splitOuter = extraData.split("#");

			String account1 = splitOuter[0];
			String[] splitAc1 = account1.split("~");
			emailPrevious = splitAc1[0];
			String cell1 = splitAc1[1];

			// do nothing with cell

		} catch (Exception e) {
			e.printStackTrace();
			Services.returnToMerchantApp(_activity.getIntent(),
					"99", "Unexpected Error", _activity);
			return false;
		}
		return true;

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_case3_sendOTP) {
			if (!Network.isConnected(_activity)) {
				return;
			}
			WalletRequestHandler.email = null;
			SendOTPTask task = new SendOTPTask();
			task.execute();

		} else if (v.getId() == R.id.btn_case3_continue) {
			// The OTP is only checked for being non-blank here. It is sent to the server later,
			// with the chosen option.
			if (!validateOTP()) {
				return;
			}

			EditText editTypeEmail = (EditText) getView().findViewById(
					R.id.edit_case3_type_email);
			// Cleared so the retype screen starts empty after going back and forward through the
			// flipper.
			editTypeEmail.setText("");
			showNextView();

		} else if (v.getId() == R.id.btn_case3_yes) {
			/** do command for userOption for previous account **/

			showNextView();
			EditText editTypeEmail = (EditText) getView().findViewById(
					R.id.edit_case3_type_email);
			editTypeEmail.requestFocus();

		} else if (v.getId() == R.id.btn_case3_no) {
			/** do command for userOption for second email **/
			// verify otp and block previous email account
			if (!Network.isConnected(_activity)) {
				return;
			}
			// Set before the task starts so onPostExecute knows which email to return.
			isOldUser = false;
			// This option sends both emails so the server can block the previous account. The
			// login option below sends the new email only as secondaryEmail.
			new OTPVerificationServerCaller()
					.execute(new BasicNameValuePair("action", "verifyotp"),
							new BasicNameValuePair("otp", strOTP),
							new BasicNameValuePair("emailForNewAccount",
									emailNew), new BasicNameValuePair(
									"emailToBlock", emailPrevious),
							new BasicNameValuePair("requestid", Services
									.getMobikwikRequestId(_activity)));

		} else if (v.getId() == R.id.btn_case3_login) {
			/** log in with the previous account after re-typing its email **/
			if (!validateMail())
				return;
			// verify otp, new email sent as secondary email
			if (!Network.isConnected(_activity)) {
				return;
			}
			isOldUser = true;
			new OTPVerificationServerCaller()
					.execute(new BasicNameValuePair("action", "verifyotp"),
							new BasicNameValuePair("otp", strOTP),
							new BasicNameValuePair("secondaryEmail", emailNew),
							new BasicNameValuePair("requestid", 
									Services.getMobikwikRequestId(_activity)));

		}
	}

	/**
	 * The keyboard is hidden before flipping so it does not stay over the next screen. The
	 * in-animation direction is set on each call because the two methods use opposite directions.
	 */
	private void showNextView() {
		Utils.hideKeyBoard(vfContainer);
		vfContainer.setInAnimation(AnimationUtils.makeInAnimation(_activity,
				false));
		vfContainer.showNext();
	}

	private void showPreviousView() {
		Utils.hideKeyBoard(vfContainer);

		vfContainer.setInAnimation(AnimationUtils.makeInAnimation(_activity,
				true));
		vfContainer.showPrevious();
	}

	/**
	 * ServerCaller class is for verifying the otp on the server. two
	 * different requests for two cases
	 **/
	class OTPVerificationServerCaller extends
			AsyncTask<BasicNameValuePair, Void, String> {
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
			// A null response means the call failed. If the alert shows, no result is delivered.
			// If building it throws, parsing continues with the network-failure JSON instead.
			if (jsonResponse == null) {
				jsonResponse = Constants.JSON_RESPONSE_NET_FAILURE;
				AlertDialog alert;
				try {
					alert = ServerCallHelper.createAlertDialog(_activity);
					alert.show();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			ServerCallResponse resp = ServerCallHelper
					.parseResponseJson(jsonResponse);

			if ("0".equalsIgnoreCase(resp
					.getStatuscode())) { // statusCode=0 means success

				Intent intent = new Intent();
				/** extraData marks a login with the new email **/
				if (isOldUser) {
					intent.putExtra("email", emailPrevious);
				} else {
					intent.putExtra("email", emailNew);
					intent.putExtra("extraData", "true");
				}

				intent.putExtra("cell", conflictedCell);
				intent.putExtra("token", resp.getBody().getToken());
				intent.putExtra("walletBalance", resp.getBody()
						.getWalletBalance());
				String semiClosed = resp.getBody().getIsSemiClosed();
				intent.putExtra("converted", semiClosed);
				setResult(Activity.RESULT_OK, intent);

			} else {
				// wrong otp: let the user retry if allowed, otherwise fail
				String retryOtp = resp.getBody().getRetryOtp();
				// The "yes" check is case-insensitive. On a retry the OTP field is cleared and the
				// flipper goes back to child 1, the OTP entry screen. Otherwise the flow is
				// cancelled with the intent given through setIntent.
				if ("yes".equalsIgnoreCase(retryOtp)) {
					UIFunctions.displayAlertDialogWithParams(_activity,
							"Invalid OTP", "Please enter correct OTP.", "");
					EditText editOtp = (EditText) getView().findViewById(
							R.id.edit_case3_otp);
					if (editOtp != null) {
						editOtp.setText("");
					}
					vfContainer.setDisplayedChild(1);
				} else {
					setResult(Activity.RESULT_CANCELED, intent);
				}

			}
		}

		@Override
		protected String doInBackground(BasicNameValuePair... nameValuePairs) {
			return ServerCallHelper.doBackgroundTask(
					WalletRequestHandler.mode, nameValuePairs);
		}
	}

	/**
	 * SendOTPTask class is for requesting an otp for the user
	 * Parses response for the same
	 **/
	private class SendOTPTask extends AsyncTask<Void, Void, String> {

		private ProgressDialog pleaseWait;

		@Override
		protected void onPreExecute() {
			pleaseWait = ProgressDialog.show(_activity, "", "Sending OTP..",
					true);
		}

		@Override
		protected String doInBackground(Void... params) {
			return ServerCallHelper.doBackgroundTask(
					WalletRequestHandler.mode, new BasicNameValuePair("action",
							"getotp"));
		}

		protected void onPostExecute(String result) {
			if (pleaseWait != null && pleaseWait.isShowing()) {
				pleaseWait.dismiss();
			}
			// An invalid response ends here without any result to the listener.
			if (!Network
					.validateNetworkResponse(_activity, result, true)) {
				return;
			}
			ServerCallResponse otpCallResp = ServerCallHelper
					.parseResponseJson(result);
			if ("0".equals(otpCallResp
					.getStatuscode())) {
				// Moves from the send screen to the OTP entry screen only when the server accepted
				// the request.
				showNextView();
				EditText editOtp = (EditText) getView().findViewById(
						R.id.edit_case3_otp);
				editOtp.requestFocus();
			} else {
				String statusMsg = otpCallResp.getBody().getStatusmessage();
				String statusCode = otpCallResp.getStatuscode();
				UIFunctions.showToastLong(_activity, statusCode + ": "
						+ statusMsg);
			}
		}
	}

	/**
	 * Checks the format with Utils.isValidEmail, then requires a case-insensitive match with
	 * emailPrevious. The typed text is stored only on a match.
	 */
	private boolean validateMail() {
		EditText editTypeEmail = (EditText) getView().findViewById(
				R.id.edit_case3_type_email);
		if (!Utils.isValidEmail(editTypeEmail)) {
			return false;
		}

		String str = editTypeEmail.getText().toString();
		if (!emailPrevious.equalsIgnoreCase(str)) {
			editTypeEmail.requestFocus();
			editTypeEmail.setError("Email Not matched.");
			return false;
		}
		strTypedEmail = str;
		return true;
	}

	private boolean validateOTP() {

		EditText editOtp = (EditText) getView().findViewById(
				R.id.edit_case3_otp);
		String str = editOtp.getText().toString();
		// Whitespace-only input is rejected, but accepted input is stored untrimmed.
		if (str == null || str.trim().length() == 0) {
			editOtp.setError("Enter OTP");
			return false;
		}
		strOTP = str;
		return true;
	}

	public void setResult(int resultCode, Intent data) {
		listener.onCase3Result(resultCode, data);
	}
}
