/*
 * Lets a user log in to the wallet with a one-time password sent by SMS. onCreateView shows a
 * message with the email and the masked phone number, wires the login and resend buttons and, when
 * SMS permission is granted, starts waiting through OTPUtils. An OTP that arrives is typed into
 * the field and submitted as if the button were pressed. walletLogin posts a verifyotp request
 * through OTPVerificationServerCaller, whose outcome reaches the listener through setResult.
 * resendOtp posts getotp; onGenOtpCallComplete restarts the wait on success or returns to the
 * merchant app on failure.
 */
package com.calrador.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calrador.android.model.ServerCallResponse;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class OTPLogin extends Fragment implements OTPUtils.OTPWaitingListener, GenerateOtpTask.GenOtpTaskListener {

	/**
	 * Passed to ServerCallHelper.doBackgroundTask. Each login attempt replaces it with the
	 * intent's "mode" extra, which may be null.
	 */
	String mode = "0";
	Intent intent = null;

	public interface OTPLoginListener {
		public void onOtpLoginResult(int resultCode, Intent intent);
	}

	OTPLoginListener listener;
	private Activity _activity;

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public void setListener(OTPLoginListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		_activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// An intent given through setIntent before onCreate takes priority over the activity's
		// intent.
		if (intent == null) {
			intent = _activity.getIntent();
		}
	}

	private String primaryCellNo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			return null;
		}

		View root = inflater.inflate(R.layout.activity_otplogin, container, false);

		primaryCellNo = intent.getStringExtra("primaryCell");
		String maskedNo = "";
		// Only a 10-digit number is masked: the first two digits, five stars, then the last three,
		// so "0123456789" gives "01*****789". Numbers of any other length show as empty.
		if (primaryCellNo != null && primaryCellNo.length() == 10) {
			maskedNo += primaryCellNo.substring(0, 2);
			maskedNo += "*****";
			maskedNo += primaryCellNo.substring(7);
		}

		TextView txtOtpMsg = (TextView) root.findViewById(R.id.otpMsg);
		txtOtpMsg.setText(Html.fromHtml(getString(R.string.otp_login_msg).replace("@@ee@@",
				"<font color=#01b7c2><b>" + intent.getStringExtra("email") + "</b></font>,<br><br>").replace("@@mm@@",
				maskedNo)));

		root.findViewById(R.id.LoginButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				walletLogin(v);
			}
		});
		root.findViewById(R.id.ResendOtpButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resendOtp();
			}
		});

		showOtpWaiting();

		return root;
	}

	private OTPUtils.OTPWatingRequest otpWaitingRequest;

	private void showOtpWaiting() {
		// Only wait for the OTP when incoming SMS can be read.
		if (hasSMSPermission()) {
			// One wait at a time: an earlier one still listening would submit the same OTP again.
			if (otpWaitingRequest != null) {
				otpWaitingRequest.onStop();
			}
			String maskedNo = "";
			if (primaryCellNo != null && primaryCellNo.length() == 10) {
				maskedNo += primaryCellNo.substring(0, 2);
				maskedNo += "*****";
				maskedNo += primaryCellNo.substring(7);
			}
			// The returned request is kept so that onStop and the next wait can stop it.
			otpWaitingRequest = OTPUtils.showWaitingForOTP(
					"One Time Password sent to your mobile number " + maskedNo, _activity, false, this);
		}
	}

	private boolean hasSMSPermission() {
		// Checks RECEIVE_SMS for this process or for the caller.
		int res = _activity.checkCallingOrSelfPermission("android.permission.RECEIVE_SMS");
		if (res == PackageManager.PERMISSION_GRANTED) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onStop() {

		// Stops listening for SMS once the fragment is no longer visible.
		if (otpWaitingRequest != null) {
			otpWaitingRequest.onStop();
		}

		super.onStop();
	}

	class OTPVerificationServerCaller extends AsyncTask<BasicNameValuePair, Void, String> {

		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(_activity, "", "Processing your request...", true);
		}

		@Override
		protected void onPostExecute(String jsonResponse) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			// With no response, a network alert is shown and the method ends. Only if building the
			// alert throws is the failure JSON parsed below.
			if (jsonResponse == null) {
				jsonResponse = Constants.JSON_RESPONSE_NET_FAILURE;
				try {
					AlertDialog alert = ServerCallHelper.createAlertDialog(_activity);
					alert.show();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			ServerCallResponse resp = ServerCallHelper.parseResponseJson(jsonResponse);
			// These extras are set before the status check, so a cancelled result carries them
			// too.
			intent.putExtra("token", resp.getBody().getToken());
			intent.putExtra("walletBalance", resp.getBody().getWalletBalance());

			String semiClosed = resp.getBody().getIsSemiClosed();
			intent.putExtra("converted", semiClosed);

			if ("0".equalsIgnoreCase(resp.getStatuscode())) {
				setResult(Activity.RESULT_OK, intent);
			} else {
				String retryOtp = resp.getBody().getRetryOtp();
				// A wrong OTP with retry allowed keeps the fragment open with an emptied field and
				// sends no result.
				if ("yes".equalsIgnoreCase(retryOtp)) {

					UIFunctions.displayAlertDialogWithParams(_activity, "Invalid OTP", "Please enter correct OTP.", "");

					EditText editOtp = (EditText) getView().findViewById(R.id.otp);
					if (editOtp != null) {
						editOtp.setText("");
					}
					return;
				}

				intent.putExtra("extraData", resp.getStatuscode() + ": " + resp.getBody().getStatusmessage());
				setResult(Activity.RESULT_CANCELED, intent);
			}
		}

		@Override
		protected String doInBackground(BasicNameValuePair... nameValuePairs) {
			return ServerCallHelper.doBackgroundTask(mode, nameValuePairs);
		}
	}

	public void walletLogin(View view) {
		EditText txtPassword = (EditText) getView().findViewById(R.id.otp);
		String otp = txtPassword.getText().toString();

		if (otp == null || otp.trim().length() == 0) {
			txtPassword.requestFocus();
			txtPassword.setError("Please Enter OTP");
			return;
		} else {
			// Each attempt starts from a fresh copy of the activity's intent, which replaces any
			// intent given through setIntent.
			intent = new Intent(_activity.getIntent());
			mode = intent.getStringExtra("mode");

			ArrayList<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
			list.add(new BasicNameValuePair("action", "verifyotp"));
			list.add(new BasicNameValuePair("otp", otp));
			list.add(new BasicNameValuePair("requestid", Services.getMobikwikRequestId(_activity)));

			String secondaryCell = intent.getStringExtra("secondaryCell");

			if (secondaryCell != null) {
				Utils.print("2>> secondaryCell " + secondaryCell);
				list.add(new BasicNameValuePair("secondaryCell", secondaryCell));
			}

			BasicNameValuePair[] data = new BasicNameValuePair[list.size()];
			list.toArray(data);
			// Runs the server call in the background, with a progress dialog shown until
			// onPostExecute.
			new OTPVerificationServerCaller().execute(data);
		}
	}

	private void resendOtp() {
		GenerateOtpTask task = new GenerateOtpTask(_activity, this);
		task.execute(new BasicNameValuePair("action", "getotp"), new BasicNameValuePair("cell", primaryCellNo));
	}

	public void setResult(int resultCode, Intent intent) {
		// Without a listener, the result is dropped.
		if (listener != null) {
			listener.onOtpLoginResult(resultCode, intent);
		}
	}

	@Override
	public void onResendOtp() {
		resendOtp();
	}

	@Override
	public void onEnterOtp() {
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onOtpReceived(String otp) {
		EditText txtPassword = (EditText) getView().findViewById(R.id.otp);
		txtPassword.setText(otp);
		// walletLogin does not use its view argument, so null is passed.
		walletLogin(null);
	}

	@Override
	public void onGenOtpCallComplete(ServerCallResponse otpCallResp) {
		// A null response only shows a toast, and the wait is not restarted.
		if (otpCallResp == null) {
			UIFunctions.showToast(_activity, "Something went bad. Please try again later.");
			return;
		}
		if ("0".equals(otpCallResp.getStatuscode())) {
			showOtpWaiting();
		} else {
			String statusMsg = otpCallResp.getBody().getStatusmessage();
			String statusCode = otpCallResp.getStatuscode();
			// Any status other than "0" ends the flow by sending the status code and message back
			// to the merchant app.
			Services.returnToMerchantApp(_activity.getIntent(), statusCode, statusMsg, _activity);
		}
	}
}
