package com.calrador.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.calrador.android.model.ServerCallResponse;

import org.apache.http.message.BasicNameValuePair;

/**
 * This fragment handles the flow from the merchant request until the wallet user is authenticated
 * When we are inside this fragment we do not proceed till we get response of server call
 */
public class WalletRequestHandler extends Fragment implements OTPLogin.OTPLoginListener, LoginCase3Handler.LoginCase3Listener,
		LoginCase4Handler.LoginCase4Listener, GenerateOtpTask.GenOtpTaskListener {

	/**
	 * Request codes for login activities in case3 and case4
	 */
	private static final int REQ_CODE_CASE3 = 3;
	/**
	 * processResult tells results apart only by this code, so it must differ from the other case
	 * code and from Constants.CALL_TO_OTPLOGIN.
	 */
	private static final int REQ_CODE_CASE4 = 4;
	
	/*
	 * Listener for communication between this fragment and its client activity.
	 */
	public interface WalletRequestHandlerListener {
		/**
		 * The host activity receives intents here whose target class is already set, for example
		 * OTPLogin from onGenOtpCallComplete, or PGPaymentConfirmation or WalletDebitConfirmation from
		 * proceedToNext.
		 */
		public void otpLogin(Intent i);
		public void case3Login(Intent i);
		public void case4Login(Intent i);
		public void proceedToNext(Intent i);
	}

	/**
	 * Async task that verifies the stored user token with the server
	 */
	private class TokenVerificationServerCaller extends AsyncTask<BasicNameValuePair, Void, String> {

		/*
		 * Before calling server let the user know of that
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// This writes the fragment's shared dialog field, which CallChecksum also uses, so
			// whichever task started last owns the reference.
			dialog = ProgressDialog.show(_activity, "", "Processing your request...", true);
			dialog.show();
		}

		@Override
		protected String doInBackground(BasicNameValuePair... passedData) {
			// Runs off the main thread and reads the static mode set in onCreate.
			return ServerCallHelper.doBackgroundTask(mode, passedData);
		}

		@Override
		protected void onPostExecute(String jsonResponse) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			if (jsonResponse == null) {
				// If building the alert throws, the flow falls through and parses this net-failure
				// JSON instead of a null string.
				jsonResponse = Constants.JSON_RESPONSE_NET_FAILURE;
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
					// The alert is not cancelable, so OK is the only way out and it always returns
					// code 98 to the merchant app.
					builder.setMessage("Please check your internet connection").setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Error!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Services.returnToMerchantApp(merchantAppIntent, "98", "User Internet Not Working", _activity);
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/*
			 * Parsing the response JSON
			 */
			ServerCallResponse userAuthCall = ServerCallHelper.parseResponseJson(jsonResponse);
			/*
			 * It is a success response to proceed further..
			 */
			if ("0".equalsIgnoreCase(userAuthCall.getStatuscode())) {

				walletBalance = userAuthCall.getBody().getWalletBalance();
				String semiClosed = userAuthCall.getBody().getIsSemiClosed();
				// Login case 1 marks a new user and forces "yes" so startPayment skips the upgrade
				// prompt; the new token is stored under the current email.
				if ("1".equalsIgnoreCase(userAuthCall.getBody().getLoginCase())) {
					isNewUser = true;
					semiClosed = "yes";
					Services.updateToken(email, userAuthCall.getBody().getToken(), _activity);
				}
				/*
				 * User have semi-closed account or it is an old account. Proceed to further steps.
				 */
				startPayment(semiClosed);
			}

			/* 
			 * This means that user have number registered to us but not email, or have an unverified email. so we will call generate otp case
			 */
			else if ("2".equalsIgnoreCase(userAuthCall.getBody().getLoginCase()) ||
					"5".equalsIgnoreCase(userAuthCall.getBody().getLoginCase())) {
				
				// Update email address with the email obtained from server
				if("2".equalsIgnoreCase(userAuthCall.getBody().getLoginCase())){
					// Only case 2 replaces the email with the server's value. It goes into
					// merchantAppIntent because later intents are copied from it. Case 5 keeps the
					// merchant-supplied email.
					email = userAuthCall.getBody().getEmail();
					merchantAppIntent.putExtra("email", email);
				}
				
				// Initialize the globally conveyed variable walletBalance to 0
				walletBalance = "0";
				
				// Make a server call to generate an OTP for this email
				GenerateOtpTask task = new GenerateOtpTask(_activity,WalletRequestHandler.this);
				// The result comes back through onGenOtpCallComplete.
				task.execute(new BasicNameValuePair("action", "getotp"), new BasicNameValuePair("email", email));
				
			}

			/*
			 * This means that two accounts share this number: LoginCase3Handler lets the user keep
			 * the previous account or move the number to this email
			 */
			else if ("3".equalsIgnoreCase(userAuthCall.getBody().getLoginCase())) {
				// The balance stays "0" until the login result supplies one.
				walletBalance = "0";
				Intent case3Intent = new Intent(merchantAppIntent);
				case3Intent.putExtra("extraData", userAuthCall.getBody().getAccountDetails());
				listener.case3Login(case3Intent);
				return;
			}

			/*
			 * This means that two accounts are returned for this user
			 * LoginCase4Handler lets the user choose the one to log in with
			 */
			else if ("4".equalsIgnoreCase(userAuthCall.getBody().getLoginCase())) {
				walletBalance = "0";
				Intent case4Intent = new Intent(merchantAppIntent);
				case4Intent.putExtra("extraData", userAuthCall.getBody().getAccountDetails());
				listener.case4Login(case4Intent);
				return;
				
			} else {
				// A non-success status with no known login case uses the server message when
				// valid, otherwise code 60.
				String failureMsg = userAuthCall.getBody().getStatusmessage();
				String failureCode = userAuthCall.getStatuscode();
				if(Services.isValidString(failureMsg)){
					returnFailureToMerchant(failureCode, failureMsg, true);
				}else{
					returnFailureToMerchant("60", "User Authentication Failed", true);
				}
			}
		}

	} // End of class TokenVerificationServerCaller

	/**
	 * Async task for calling server for parameter validation
	 */
	class ParamValidationServerCaller extends AsyncTask<BasicNameValuePair, Void, String> {
		/**
		 * This task has its own dialog field, which hides the fragment's shared one.
		 */
		ProgressDialog dialog;

		/*
		 * (non-Javadoc)
		 * Before calling server let the user know of that
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(_activity, "", "Processing your request...", true);
			dialog.show();
		}

		@Override
		protected String doInBackground(BasicNameValuePair... passedData) {
			return ServerCallHelper.doBackgroundTask(mode, passedData);
		}

		@Override
		protected void onPostExecute(String jsonResponse) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			/*
			 * If there is some net failure we inform the user by this dialog box
			 */
			if (jsonResponse == null) {
				jsonResponse = Constants.JSON_RESPONSE_NET_FAILURE;
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
					builder.setMessage("Please check your internet connection").setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Error!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Services.returnToMerchantApp(merchantAppIntent, "98", "User Internet Not Working", _activity);
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/*
			 * Parsing the response json and extracting if its a success call
			 */
			ServerCallResponse paramValidationCall = ServerCallHelper.parseResponseJson(jsonResponse);

			/*
			 *  Success case: our next step is to proceed to user authentication i.e. verifying this email for old user
			 */
			if ("0".equalsIgnoreCase(paramValidationCall.getStatuscode())) {
				// The request id must be stored first, because doUserAuth reads it back for the
				// checkuser call.
				Services.updateMobikwikRequestId(paramValidationCall.getBody().getRequestid(), _activity);
				doUserAuth();
			} else {
				String failureCode = paramValidationCall.getStatuscode();
				String failureMessage = paramValidationCall.getBody().getStatusmessage();
				returnFailureToMerchant(failureCode, failureMessage, true);
			}
		}
	} // End of class ParamValidationServerCaller

	/**
	 * Static variables used everywhere inside this fragment
	 */
	static Context context = null;
	/**
	 * Shared by CallChecksum and TokenVerificationServerCaller.
	 */
	ProgressDialog dialog;

	/**
	 * Variables required for the Payment
	 */
	public static String email = "", amount = "", cell = "", orderid = "", mid = "", walletBalance = "0", merchantname = "",
			redirecturl = "", debitWallet = "", mode = "";
	/**
	 * Only the presence of this value is checked in this class.
	 */
	public static String sdkSignVal;

	/**
	 * Is user a new user or old user
	 */
	boolean isNewUser = false;

	/**
	 * Passed intent data from merchant application activity
	 */
	Intent merchantAppIntent = new Intent();

	/**
	 * Listener to talk to its calling activity
	 */
	WalletRequestHandlerListener listener;

	/**
	 * Context of the client application activity which created this fragment
	 */
	private Activity _activity;

	/**
	 * Fragments need a public no-argument constructor so the platform can re-create them.
	 */
	public WalletRequestHandler() {
		/*
		 * Empty Constructor
		 */
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must implement WalletRequestHandlerListener. Otherwise listener stays null and
		// the later proceedToNext or otpLogin calls throw.
		if (activity instanceof WalletRequestHandlerListener) {
			listener = (WalletRequestHandlerListener) activity;
		}

		// onCreate reads the merchant extras from this activity's intent, so it must be set here
		// first.
		_activity = activity;
		Utils.print("WalletRequestHandler: onAttach");
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When re-created from saved state, nothing is re-read and no server call is re-sent. The
		// static fields keep their earlier values.
		if (savedInstanceState != null) {
			return;
		}
		Utils.print("WalletRequestHandler.onCreate() " + savedInstanceState);

		/*
		 * Start processing from merchant application. Take all data from intent extra
		 */
		merchantAppIntent = _activity.getIntent();
		// Any extra may be null. Only redirecturl, sdksign and mode are checked below.
		email = merchantAppIntent.getStringExtra("email");
		mid = merchantAppIntent.getStringExtra("mid");
		amount = merchantAppIntent.getStringExtra("amount");
		orderid = merchantAppIntent.getStringExtra("orderid");
		cell = merchantAppIntent.getStringExtra("cell");
		merchantname = merchantAppIntent.getStringExtra("merchantname");
		redirecturl = merchantAppIntent.getStringExtra("redirecturl");
		debitWallet = merchantAppIntent.getStringExtra("debitWallet");
		mode = merchantAppIntent.getStringExtra("mode");
		sdkSignVal = merchantAppIntent.getStringExtra("sdksign");

		/*
		 * Check for pg response url, we need to verify it is not null and also not blank
		 */
		if(redirecturl == null || redirecturl.length() == 0 || redirecturl.indexOf(".")==-1){
			// Passing false shows an error dialog instead of returning to the merchant app.
			returnFailureToMerchant("57", "Parameter redirecturl is invalid.", false);
			return;
		}
		
		/*
		 * Check for the signature value for this call, we need to verify it is present
		 */
		if(sdkSignVal == null || sdkSignVal.length() == 0){
			returnFailureToMerchant("25", "Merchant SDK signature does not match", false);
			return;
		}
		
		/*
		 * Check for the mode param value
		 */
		if (!Constants.MODE_LIVE.equals(mode) && !Constants.MODE_TEST.equals(mode)) {
			// mode must equal MODE_LIVE or MODE_TEST exactly. A null mode fails here too.
			returnFailureToMerchant("58", "Parameter mode is invalid. It must have value 0 or 1", true);
			return;
		}
		
		/*
		 * In test mode pass the merchant id on with the intent
		 */
		if (Constants.MODE_TEST.equals(mode)) {
			merchantAppIntent.putExtra("mid", mid);
		}
		
		/*
		 * Lets start with net connectivity
		 */
		if (Network.isConnected(_activity)) {
			// The server calls are chained: CallChecksum, then ParamValidationServerCaller, then
			// doUserAuth with TokenVerificationServerCaller. Each starts the next one from
			// onPostExecute on success.
			CallChecksum checksum = new CallChecksum();
			checksum.execute();
		} else if(PaymentOptionsSelector.paymentOptionsCount == 1){
			// When offline with more than one payment option, nothing is started and control stays
			// with the caller.
			Services.returnToMerchantApp(merchantAppIntent, "98", "User Internet Not Working", _activity);
		}
	}

	/**
	 * Checksum api for merchant app
	 * 
	 */
	private class CallChecksum extends AsyncTask<String, Void, String[]> {

		/*
		 * (non-Javadoc)
		 * Before calling server let the user know of that
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			// This four-argument show creates a dialog that is not cancelable.
			dialog = ProgressDialog.show(_activity, "", "Connecting to server...", true);
		}

		@Override
		protected String[] doInBackground(String... params) {
			// Order id and amount come from CalraDorRequestHandler, while mid comes from this
			// class.
			String merchantOrderId = CalraDorRequestHandler.orderid;
			String txnAmount = CalraDorRequestHandler.amount;
			// Only pgResponseUrl is pre-encoded. For example amount "100.00" and order "A1" give
			// "?amount=100.00&ipAddr=...&orderid=A1&mid=...".
			String req = CalraDorRequestHandler.checksumUrl + "?amount=" + txnAmount +
						"&ipAddr=" + CardUtils.getLocalIpAddress() +
						"&orderid=" + merchantOrderId + "&mid=" + mid +
						Utils.getQueryStringToAppend() + "&pgName=wallet&" +
						"currency" + "=" + CalraDorRequestHandler.currency + "&" +
						"pgResponseUrl" + "=" + CalraDorRequestHandler.encodedPgResponseUrl;
			return Services.restQuery(req, _activity);
		}

		@Override
		protected void onPostExecute(final String[] response) {
			// response must be non-null.
			if (dialog != null && dialog.isShowing()){
				dialog.dismiss();
			}
			
			/*
			 * If checksum is successfully fetched from server proceed to payments
			 */
			if (response[Constants.statusIndex].equalsIgnoreCase("SUCCESS")) {
				try {
					ParamValidationServerCaller paramValidationCall = new ParamValidationServerCaller();
					paramValidationCall.execute(new BasicNameValuePair("mode", mode), new BasicNameValuePair("merchantname", merchantname),
							new BasicNameValuePair("redirecturl", redirecturl), new BasicNameValuePair("action", "validatesdkparams"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			} else {
				/*
				 * Fetching checksum failed, do not proceed and inform user about this failure
				 * i.e. some invalid request sent or some merchant server configuration problem
				 */
				String message = response[Constants.messageIndex];
				// Only the text between the first and second colon is kept, without newlines.
				// "Error:Bad amount\n" becomes "Bad amount", and "a:b:c" becomes "b". Both
				// branches return code 1.
				if (message != null && message.contains(":")) {
					String[] splitted = message.split(":");
					if (splitted.length > 1) {
						message = splitted[1].replace("\n", "");
					}
					Services.returnToMerchantApp(merchantAppIntent, "1", message, _activity);
				} else {
					Services.returnToMerchantApp(merchantAppIntent, "1", message, _activity);
				}
			}
		}

	} // End of class CallChecksum

	/**
	 * After getting a success from param validation we will come to this method and call user Auth case
	 * For checking whether user entered, email is valid old user account or not
	 */
	public void doUserAuth() {
		// The token is looked up by the current email, which login cases 2, 3 and 4 may have
		// replaced.
		String existingToken = Services.getToken(email, _activity);
		try {
			new TokenVerificationServerCaller().execute(new BasicNameValuePair("token", existingToken), new BasicNameValuePair("action",
					"checkuser"), new BasicNameValuePair("requestid", Services.getMobikwikRequestId(_activity)));
		} catch (Exception e) {
			/*
			 * We should never be here
			 */
			e.printStackTrace();
		}
	}

	/**
	 * If the account is not semi-closed yet, ask the user to confirm the upgrade, then proceed to payment.
	 */
	public void startPayment(String semiClosed) {

		// Only "yes" in any case counts as semi-closed; null or any other value shows the upgrade
		// prompt.
		boolean isSemiClosed = "yes".equalsIgnoreCase(semiClosed);

		if (!isSemiClosed) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(_activity);
			alertDialogBuilder.setCancelable(false);
			alertDialogBuilder.setMessage("Upgrading your MobiKwik wallet account to Mobikwik Semi-closed wallet account.");
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					proceedPaymentAfterSemiClosedConversion();
				}
			});
			alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Declining the upgrade ends the flow with code 60.
					returnFailureToMerchant("60", "User Authentication Failed", true);
				}
			});
			alertDialogBuilder.show();
		} else {
			proceedPaymentAfterSemiClosedConversion();
		}
	}

	private void proceedPaymentAfterSemiClosedConversion() {
		// Throws if amount or walletBalance is null or not numeric. Neither is validated earlier
		// in this class.
		Double amountD = Double.parseDouble(amount);
		Double walletBalanceD = Double.parseDouble(walletBalance);
		Intent paymentIntent = new Intent(merchantAppIntent);
		paymentIntent.putExtra("walletBalance", walletBalance);
		// The add-balance screen is used when the balance is short or the wallet is not debited;
		// otherwise the full amount goes to debit confirmation.
		if (amountD > walletBalanceD || "false".equalsIgnoreCase(debitWallet)) {
			paymentIntent.putExtra("amount", amount);
			/*
			 * Confirm the top-up, which then loads Add Balance on Your Wallet
			 */
			String userMsg = "Dear <font color=#01b7c2><b>" + TextUtils.htmlEncode(String.valueOf(email)) + "</b></font>,";
			if (isNewUser) {
				userMsg += "<br>We have created your Mobile Wallet. Use it to pay <b>anytime, anywhere!</b>";
			}
			paymentIntent.putExtra("userMsg", userMsg);
			double amountToPay = 0.0;

			if ("true".equalsIgnoreCase(debitWallet)) {
				amountToPay = CommonUtils.performArithmeticCalculations(amountD, walletBalanceD, 2);
			} else {
				amountToPay = amountD;
			}

			/*
			 * Prepare the message for adding money in wallet and update pgAmount with the amount to transfer to MobiKwik wallet via payment
			 */
			String addMoneyMsg = "";
			if ("false".equalsIgnoreCase(debitWallet)) {
				addMoneyMsg = "You are going to add";
			} else {
				addMoneyMsg = "You need to add";
			}

			// A value below 1 is raised to 1, so 0.4 becomes 1.0 and the message reads "atleast".
			if (amountToPay < 1) {
				amountToPay = 1.0;
				addMoneyMsg += " atleast";
			}

			addMoneyMsg += "<font color=#01b7c2> <b>Rs. " + amountToPay + "</b></font> to your <b>MobiKwik wallet</b>.";
			paymentIntent.putExtra("addMoneyMsg", addMoneyMsg);
			// This stores the double's string form, so 250 becomes "250.0".
			paymentIntent.putExtra("pgAmount", "" + amountToPay);
			paymentIntent.setClass(_activity.getBaseContext(), PGPaymentConfirmation.class);
		} else {
			// The debit path passes the merchant's amount string unchanged.
			paymentIntent.putExtra("pgAmount", amount);
			paymentIntent.putExtra("extraData", "");
			paymentIntent.setClass(_activity.getBaseContext(), WalletDebitConfirmation.class);
		}
		
		// listener must be set by onAttach, or this throws.
		listener.proceedToNext(paymentIntent);
	}

	/**
	 * Report a failure either directly to the merchant app or in an error dialog
	 * 
	 * @param failureCode
	 *            The code to return to merchant app for failure
	 * @param failureMessage
	 *            The message to show the user on failure of flow
	 * @param returnToMerchant
	 *            Whether we need to return to the merchant application directly or not
	 */
	private void returnFailureToMerchant(final String failureCode, final String failureMessage, final boolean returnToMerchant) {
		// With false, the OK button's inner check is also false, so OK only closes the dialog and
		// the flow stays here.
		if (returnToMerchant) {
			Services.returnToMerchantApp(merchantAppIntent, failureCode, failureMessage, _activity);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			builder.setMessage(failureMessage).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Error!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							if (returnToMerchant) {
								Services.returnToMerchantApp(merchantAppIntent, failureCode, failureMessage, _activity);
							}
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Parse the email and cell values both present for us, in old user response json of type3 error
	 * 
	 * @param str
	 */
	private boolean parseCase3String(String str) {
		try {
			// Expects "e1~c1#e2~c2" and keeps only e1 and c1. A null string or a part without "~"
			// throws and is caught, leading to code 99.
			String[] splitOuter = str.split("#");
			String account1 = splitOuter[0];
			String[] splitAc1 = account1.split("~");
			String emailPrevious = splitAc1[0];
			String cell1 = splitAc1[1];
			email = emailPrevious;
			cell = cell1;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		/*
		 * Something unexpected happened tell user about it
		 */
		Services.returnToMerchantApp(_activity.getIntent(), "99", "Unexpected Error", _activity);
		return false;
	}

	/**
	 * Parses A#B i.e. split the whole string and compare which one of the two is matching to the current number
	 * 
	 * @param str
	 */
	private boolean parseCase4String(String str) {
		try {
			String[] splitOuter = str.split("#");
			String account1 = splitOuter[0];
			String[] splitAc1 = account1.split("~");
			String email1 = splitAc1[0];
			String cell1 = splitAc1[1];

			String account2 = splitOuter[1];
			String[] splitAc2 = account2.split("~");
			String email2 = splitAc2[0];
			String cell2 = splitAc2[1];

			// A null cell throws and is caught. If neither of the first two accounts matches, the
			// flow ends with code 99.
			if(cell.equals(cell1)){
				email = email1;
				cell = cell1;
				return true;
			}
			else if(cell.equals(cell2)){
				email = email2;
				cell = cell2;
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		/*
		 * Something unexpected happened tell user about it
		 */
		Services.returnToMerchantApp(_activity.getIntent(), "99", "Unexpected Error", _activity);
		return false;
	}

	/* (non-Javadoc)
	 * @see com.calrador.android.OTPLogin.OTPLoginListener#onOtpLoginResult(int, android.content.Intent)
	 */
	@Override
	public void onOtpLoginResult(int resultCode, Intent data) {
		/*
		 * If response is successful for login from merchant then we will update local variables with result data
		 * returned and continue processing for further steps
		 */
		processResult(Constants.CALL_TO_OTPLOGIN, resultCode, data);
	}

	/*
	 * (non-Javadoc)
	 * @see com.calrador.android.LoginCase4Handler.LoginCase4Listener#onCase4Result(int, android.content.Intent)
	 */
	@Override
	public void onCase4Result(int result, Intent data) {
		processResult(REQ_CODE_CASE4, result, data);
	}

	@Override
	public void onCase4OtpRequested(Intent newIntent) {
		listener.otpLogin(newIntent);
	}

	@Override
	public void onCase3Result(int result, Intent data) {
		processResult(REQ_CODE_CASE3, result, data);
	}

	private void processResult(int requestCode, int resultCode, Intent data){
		Utils.print("processResult " + getActivity() + ", isAdded=" + isAdded());
		// OTP and case 4 results keep the current email and store the returned token under it.
		if(requestCode == Constants.CALL_TO_OTPLOGIN || requestCode == REQ_CODE_CASE4){
			if(resultCode != Activity.RESULT_OK){
				returnFailureToMerchant("60", "User Authentication Failed", true);
				return;
			}
			// data must be non-null whenever the result is RESULT_OK.
			Services.updateToken(email, data.getStringExtra("token"), _activity);
			walletBalance = data.getStringExtra("walletBalance");
			merchantAppIntent.putExtra("email", email);
			merchantAppIntent.putExtra("cell", cell);
			String semiClosed = data.getStringExtra("converted");
			startPayment(semiClosed);
		}

		/* 
		 * Result of the case 3 login
		 */
		if(requestCode == REQ_CODE_CASE3){
			if(resultCode != Activity.RESULT_OK){
				returnFailureToMerchant("60", "User Authentication Failed", true);
				return;
			}
			/*
			 * Update email and cell in our local variables with the returned ones
			 */
			String finalEmail = data.getStringExtra("email");
			String finalCell = data.getStringExtra("cell");
			// The email is replaced before the token is stored, so the token is saved under the
			// returned email.
			email = finalEmail;
			cell = finalCell;
			merchantAppIntent.putExtra("email", email);
			merchantAppIntent.putExtra("cell", cell);
			Services.updateToken(finalEmail, data.getStringExtra("token"), _activity);
			walletBalance = data.getStringExtra("walletBalance");
			String semiClosed = data.getStringExtra("converted");
			// extraData "true" marks a new user, which adds the welcome line to the add-balance
			// message.
			if ("true".equalsIgnoreCase(data.getStringExtra("extraData"))) {
				isNewUser = true;
			}
			
			startPayment(semiClosed);
		}
	}

	@Override
	public void onGenOtpCallComplete(ServerCallResponse otpCallResp) {

		// A null response means the OTP call got no reply from the network.
		if (otpCallResp == null) {

			/*
			 * It is a net failure case we will handle this failure over here
			 */
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
				builder.setMessage("Please check your internet connection").setCancelable(false)
						.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Error!")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Services.returnToMerchantApp(merchantAppIntent, "98", "User Internet Not Working", _activity);
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return;
		}

		/*
		 * OTP generation was successful, proceed to the OTP login screen
		 */
		if ("0".equals(otpCallResp.getStatuscode())) {
			Intent otpIntent = new Intent(merchantAppIntent);
			otpIntent.setClass(_activity.getBaseContext(), OTPLogin.class);
			// The OTP screen receives the primary cell the server returned.
			otpIntent.putExtra("primaryCell", otpCallResp.getBody().getPrimarycell());
			listener.otpLogin(otpIntent);
		} else {
			String statusMsg = otpCallResp.getBody().getStatusmessage();
			String statusCode = otpCallResp.getStatuscode();
			returnFailureToMerchant(statusCode, statusMsg, true);
		}
	}

}
