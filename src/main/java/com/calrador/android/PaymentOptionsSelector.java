/*
 * Lets the buyer choose how to pay, then launches the payment host or returns a status to the
 * merchant app. onCreate first honours a return intent aimed at this app's own package. It then
 * forwards direct wallet top-ups ("mw|cc", "mw|dc", "mw|nb") to AddBalance, and otherwise starts
 * EnabledPaymentOptionsGetter. That task sets the static option flags and paymentOptionsCount,
 * narrows them to the merchant's requested method and builds the working intent in putData. It may
 * also load saved cards before populateButtons either launches a single option or draws one button
 * per option. Each payBy method tags the intent and goes through startPayment, which checks the
 * amount and loads the payment mapping first; putData must have run before any payBy method.
 */
package com.calrador.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.calrador.android.model.SavedCardResponse;
import com.calrador.android.model.ServerCallResponse;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class PaymentOptionsSelector extends Activity
{

	/**
	 * Buyer details copied into the payment intent; putData overwrites the first name (only when
	 * the email has an "@"), email, amount, merchant name and, when a local address is found,
	 * ipAddr, while the others keep these literal values.
	 */
	private String buyerFirstName, buyerLastName = " ", buyerEmail, buyerPhoneNumber = "9000000000", buyerAddress = "Delhi", buyerCity = "Delhi",
			buyerState = "Delhi", buyerCountry = "India", buyerPincode = "110075", amount, merchantName,
			ipAddr = "127.0.0.1";

	final int statusIndex = 0, balanceIndex = 1, messageIndex = 2, versionIndex = 3;

	String returnUrl = "";

	ProgressDialog dialog;

	/**
	 * Static, so it outlives the activity; it is read by cancelTransaction to choose a server
	 * cancel, by startPayment to relax amount checks, and passed to LoadPaymentsMapping.
	 */
	public static boolean isWallet = false;
	/**
	 * Working payment intent built by putData; stays null until options are loaded, so
	 * cancelTransaction falls back to getIntent().
	 */
	Intent intent = null;

	private String nbCode;

	/**
	 * Saved cards from GetSavedCards; the Saved Card button appears only when this is non-empty.
	 */
	static SavedCardResponse.CardDetails[] storedCards;

	public static boolean isWalletEnabled = false, isSCEnabled = false, isCCEnabled = false, isDCEnabled = false, isNBEnabled = false,
			canShowSavedCard = false; // to suggest the user if a specific payment option is enabled or not

	/**
	 * 0 means options are not loaded yet (populateButtons does nothing), 1 means the sole option
	 * launches directly and failures go back to the merchant, 2 or more means buttons are shown.
	 */
	public static int paymentOptionsCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Utils.print("PaymentOptionsSelector.onCreate() " + savedInstanceState + " " + CalraDorRequestHandler.email);

		// Accepted only when it targets this package; otherwise null, and closeSDK does nothing.
		Intent returnIntent = ownPackageIntent((Intent) getIntent().getParcelableExtra("intentReturn"));

		if (closeSDK(returnIntent))
		{
			Utils.print("PaymentOptionsSelector.onCreate() Closed");
			return;
		}

		if(Utils.isActivityRecreating(savedInstanceState, this))
			return;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_payment_options_selector);

		Utils.configHeaderAndFooter(this, "Payment Options");

		// A restored instance keeps the static state from before and lets onStart redraw from it,
		// so only a fresh start resets statics and fetches options.
		if (savedInstanceState != null)
		{
			return;
		}

		isWallet = false;
		storedCards = null;
		paymentOptionsCount = 0;

		// A missing extra counts as false, since only a case-insensitive "true" matches.
		final boolean isDebitWallet = String.valueOf(true).equalsIgnoreCase(getIntent().getStringExtra("debitWallet"));
		final String payOpt = CalraDorRequestHandler.paymentMethod;

		// For example, paymentMethod "mw|nb" without debitWallet=true sends the whole launch
		// intent to AddBalance with pgAmount set from "amount"; the option list is never fetched.
		if (!isDebitWallet && ("mw|cc".equalsIgnoreCase(payOpt) || "mw|dc".equalsIgnoreCase(payOpt) || "mw|nb".equalsIgnoreCase(payOpt)))
		{
			isWallet = true;
			Intent intent = new Intent(getIntent());
			intent.setClass(this, AddBalance.class);
			intent.putExtra("pgAmount", getIntent().getStringExtra("amount"));
			startActivity(intent);
			return;
		}

		if (Network.isConnected(this))
		{
			new EnabledPaymentOptionsGetter().execute();
		}

		else
		{
			// Status "98" tells the merchant app the fetch could not start.
			Services.returnToMerchantApp(getIntent(), "98", "User Internet Not Working", this);
		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// proceed=false redraws buttons on return to this screen without auto-launching a single
		// option again.
		populateButtons(false);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{

		super.onNewIntent(intent);

		Utils.print("PaymentOptionsSelector.onNewIntent() " + intent);

		final String byBackPress = intent.getStringExtra("extraData");

		Utils.print("PaymentOptionsSelector.onNewIntent() byBackPress " + byBackPress);

		// "true" means the buyer backed out of the payment screen; with fewer than two options
		// there is no choice screen to stay on, so the transaction is cancelled.
		if ("true".equalsIgnoreCase(byBackPress))
		{
			if (paymentOptionsCount < 2)
				cancelTransaction();

			return;
		}

		// Any other new intent may carry a return intent, handled as in onCreate.
		Intent returnIntent = ownPackageIntent((Intent) intent.getParcelableExtra("intentReturn"));
		closeSDK(returnIntent);
	}

	private Intent ownPackageIntent(Intent returnIntent)
	{
		if (returnIntent == null)
			return null;

		ComponentName component = returnIntent.getComponent();

		// Rejects implicit intents and those aimed at another package.
		if (component == null || !getPackageName().equals(component.getPackageName()))
			return null;

		// Clears the URI read/write grant flags on the same object before it is launched.
		returnIntent.setFlags(returnIntent.getFlags()
				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		return returnIntent;
	}

	/**
	 * Builds a status "43" response for the redirecturl class in this package, then either cancels
	 * on the server first or closes at once.
	 */
	private void cancelTransaction()
	{
		if (intent == null)
			intent = getIntent();

		String pkgName = getApplicationContext().getPackageName();
		String redirecturl = intent.getStringExtra("redirecturl");
		String orderId = intent.getStringExtra("orderid");
		String amt = intent.getStringExtra("amount");
		final Intent returnIntent = new Intent();
		returnIntent.putExtra("orderid", orderId);
		returnIntent.putExtra("statuscode", "43");
		returnIntent.putExtra("statusmessage", "User Cancelled Transaction");
		returnIntent.putExtra("amount", amt);
		returnIntent.setClassName(pkgName, redirecturl);

		boolean wasDirect = false;
		// check for direct payments like, mw|cc, mw|dc, mw|nb, .............
		// if true, close immediately by returning response
		// if false, cancel txn from server

		final boolean isDebitWallet = String.valueOf(true).equalsIgnoreCase(getIntent().getStringExtra("debitWallet"));

		// Splitting "mw|dc" gives ["mw", "dc"], so wasDirect becomes true; a value with no second
		// part throws, the exception is swallowed and wasDirect stays false.
		if (!isDebitWallet && !Utils.isNull(CalraDorRequestHandler.paymentMethod)
				&& CalraDorRequestHandler.paymentMethod.startsWith("mw"))
		{
			try
			{
				String[] split = CalraDorRequestHandler.paymentMethod.split("\\|");

				if (split.length > 0)
				{
					String addBy = split[1];

					if ("cc".equalsIgnoreCase(addBy) || "dc".equalsIgnoreCase(addBy) || "nb".equalsIgnoreCase(addBy))
					{
						wasDirect = true;
					}
				}
			}

			catch (Exception e)
			{
			}
		}

		// Only wallet flows that were not direct top-ups need the server told; all others return
		// status 43 directly.
		if (isWallet && !wasDirect)
		{
			cancelTxnOnServer(returnIntent);
		}

		else
		{
			closeSDK(returnIntent);
		}
	}

	/**
	 * Network is checked on the UI thread before the background call; when offline, the task
	 * returns null and the intent keeps its status 43 defaults.
	 */
	private void cancelTxnOnServer(final Intent returnIntent)
	{
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>()
		{
			boolean networkFailed;

			@Override
			protected void onPreExecute()
			{
				if (Network.isConnected(PaymentOptionsSelector.this))
				{
					dialog = ProgressDialog.show(PaymentOptionsSelector.this, "", "Processing...", true);
				}

				else
				{
					networkFailed = true;
				}
			}

			@Override
			protected String doInBackground(Void... params)
			{
				if (networkFailed)
				{
					return null;
				}

				// The cancel request is authorised with a token fetched for
				// WalletRequestHandler.email.
				String token = Services.getToken(WalletRequestHandler.email, PaymentOptionsSelector.this);

				return ServerCallHelper.doBackgroundTask(CalraDorRequestHandler.mode, new BasicNameValuePair("action", "cancelTxn"),
						new BasicNameValuePair("token", token));
			}

			@Override
			protected void onPostExecute(String jsonResponse)
			{
				if (dialog != null && dialog.isShowing())
				{
					dialog.dismiss();
				}

				try
				{
					if (jsonResponse != null)
					{
						// Server status code and message replace the defaults only when non-empty;
						// a parse failure is logged and closeSDK still returns the defaults.
						ServerCallResponse resp = ServerCallHelper.parseResponseJson(jsonResponse);
						String statuscode = resp.getStatuscode();
						String statusmessage = resp.getBody().getStatusmessage();

						if (!Utils.isNull(statuscode))
						{
							returnIntent.putExtra("statuscode", statuscode);
						}

						if (!Utils.isNull(statusmessage))
						{
							returnIntent.putExtra("statusmessage", statusmessage);
						}
					}
				}

				catch (Exception e)
				{
					e.printStackTrace();
				}

				closeSDK(returnIntent);
			}
		};

		task.execute();
	}

	/**
	 * Returns whether it launched and finished, letting onCreate stop early.
	 */
	private boolean closeSDK(Intent returnIntent)
	{

		Utils.print("closeSDK " + returnIntent);

		if (returnIntent != null)
		{
			startActivity(returnIntent);
			finish();
			return true;
		}

		return false;
	}

	/**
	 * Copies the launch intent, adds buyer and return-URL extras, and installs the copy with
	 * setIntent so later getIntent() calls see it; requires the "amount" and "email" extras.
	 */
	private void putData()
	{

		intent = new Intent(getIntent());

		String merchantOrderid = intent.getStringExtra("orderid");

		String mid = intent.getStringExtra("mid");

		amount = intent.getStringExtra("amount").trim();

		merchantName = intent.getStringExtra("merchantname");

		String ip = CardUtils.getLocalIpAddress();

		if (ip != null)
			ipAddr = ip;

		buyerEmail = intent.getStringExtra("email");

		if (buyerEmail.contains("@"))
		{
			buyerFirstName = buyerEmail.substring(0, buyerEmail.indexOf("@"));
		}

		returnUrl = Constants.getServerUrl((intent.getStringExtra("mode"))) + "mobilePaymentResponse.do";

		// The result looks like <server>mobilePaymentResponse.do?userId=<sanitized
		// email>&param1=<mid>&param2=<sanitized orderid>&param3=<amount>.
		returnUrl += "?userId=" + ParamSanitizer.SanitizeURLParam(buyerEmail) + "&param1=" + mid + "&param2=" + ParamSanitizer.SanitizeURLParam(merchantOrderid) + "&param3=" + amount;

		intent.putExtra("pgAmount", amount);
		intent.putExtra("buyerFirstName", buyerFirstName);
		intent.putExtra("buyerLastName", buyerLastName);
		intent.putExtra("buyerEmail", buyerEmail);
		intent.putExtra("buyerPhoneNumber", buyerPhoneNumber);
		intent.putExtra("buyerAddress", buyerAddress);
		intent.putExtra("buyerCity", buyerCity);
		intent.putExtra("buyerState", buyerState);
		intent.putExtra("buyerCountry", buyerCountry);
		intent.putExtra("buyerPincode", buyerPincode);
		intent.putExtra("Mobikwik", merchantName);
		intent.putExtra("merchantIpAddress", ipAddr);
		intent.putExtra("returnUrl", returnUrl);
		intent.putExtra(Constants.SENDER_TO_WALLET, getIntent().getIntExtra(Constants.SENDER_TO_WALLET, 0));

		setIntent(intent);

	}

	public void payBySC(View view)
	{
		isWallet = false;
		intent.setClass(getBaseContext(), PaymentHostActivity.class);
		intent.putExtra("extraData", "sc");
		startPayment();
	}

	public void payByCC(View view)
	{
		isWallet = false;
		intent.setClass(getBaseContext(), PaymentHostActivity.class);
		intent.putExtra("extraData", "cc");
		startPayment();
	}

	public void payByMkWallet(View view)
	{
		isWallet = false;

		// Wallet counts as a wallet flow only when it is the sole option, which changes
		// cancellation and amount validation.
		if (paymentOptionsCount == 1)
			isWallet = true;

		intent.setClass(getBaseContext(), PaymentHostActivity.class);
		intent.putExtra("extraData", "mw");

		startPayment();
	}

	public void payByDC(View view)
	{
		isWallet = false;
		intent.setClass(getBaseContext(), PaymentHostActivity.class);
		intent.putExtra("extraData", "dc");

		startPayment();
	}

	public void payByNetbanking(View view)
	{
		isWallet = false;
		payByNB();
	}

	private void payByNB()
	{
		intent.setClass(getBaseContext(), PaymentHostActivity.class);
		intent.putExtra("extraData", "nb");

		// Missing code becomes "", which is sent along with the merchant's paymentMethod.
		nbCode = getIntent().getStringExtra(Constants.NETBANKING_CODE);
		
		if(nbCode == null)
			nbCode = "";

		intent.putExtra(Constants.NETBANKING_CODE, nbCode);
		intent.putExtra("paymentOption", CalraDorRequestHandler.paymentMethod);

		startPayment();
	}

	/**
	 * Validates the amount, then ensures the payment mapping is present before launching the host.
	 */
	public void startPayment()
	{

		boolean sendError = false;

		try
		{
			// "0" fails; "10.505" has its dot at 2 and length 6, so 6 - 2 = 4 > 3 fails; "10.50"
			// gives 3 and passes; wallet flows skip the decimal check and tolerate non-numeric
			// text.
			double amountValue = Double.parseDouble(amount);

			if (amountValue <= 0)
				sendError = true;

			int indexOfDot = amount.indexOf(".");

			if (!isWallet && (indexOfDot != -1 && amount.length() - indexOfDot > 3))
				sendError = true;
		}

		catch (Exception e)
		{
			if (!isWallet)
				sendError = true;
		}

		if (sendError)
		{
			// Status "1" returns to the merchant instead of launching.
			Services.returnToMerchantApp(getIntent(), "1", "Amount must be numeric with max 2 decimal places only", this);

			return;
		}

		// Only netbanking reads the mapping of the merchant's bank id; the other options read the
		// full one, whichever option was tried before.
		if (!"nb".equals(intent.getStringExtra("extraData")))
			nbCode = "";

		checkMappingData(true);

		return;
	}

	/**
	 * A null cached mapping for nbCode triggers a load; offline with several options nothing
	 * happens and the buttons stay.
	 */
	private void checkMappingData(final boolean launchActivityOnSuccess)
	{
		if (Network.isConnected(PaymentOptionsSelector.this))
		{
			if (MyApp.getPaymentMapping(nbCode) == null)
			{
				showMessageNoPaymentMappingData(launchActivityOnSuccess);
			}

			else
			{
 				if (launchActivityOnSuccess)
					startActivity(intent);
			}
		}

		else
		{
			if (paymentOptionsCount == 1)
			{
				Services.returnToMerchantApp(getIntent(), "98", "User Internet Not Working", this);
			}
		}

	}

	/**
	 * Loads the mapping asynchronously behind a progress dialog; success launches the intent,
	 * failure with a sole option returns status "98".
	 */
	private void showMessageNoPaymentMappingData(final boolean launchActivityOnSuccess)
	{
		if (Network.isConnected(getBaseContext()))
		{
			final ProgressDialog pleaseWait = ProgressDialog.show(PaymentOptionsSelector.this, "", "Establishing a secure connection...", true);

			LoadPaymentsMapping.PaymentMappingLoadListener paymentMappingLoadListener = new LoadPaymentsMapping.PaymentMappingLoadListener()
			{
				@Override
				public void onMappingLoaded(boolean success)
				{
					if (pleaseWait != null && pleaseWait.isShowing())
						pleaseWait.dismiss();

					if (success && launchActivityOnSuccess)
						startActivity(intent);

					else
					{
						if (paymentOptionsCount == 1 && launchActivityOnSuccess)
						{
							Services.returnToMerchantApp(getIntent(), "98", "User Internet Not Working", PaymentOptionsSelector.this);
						}
					}

				}
			};

			LoadPaymentsMapping loadPaymentsMapping = new LoadPaymentsMapping(getBaseContext(), isWallet, paymentMappingLoadListener, nbCode);
			loadPaymentsMapping.execute();
		}

		else
		{
			if (paymentOptionsCount == 1)
			{
				Services.returnToMerchantApp(getIntent(), "98", "User Internet Not Working", this);
			}
		}

	}

	@Override
	public void onBackPressed()
	{
		// Cancelling needs confirmation; "No" only closes the dialog.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("Cancel Transaction");
		b.setIcon(android.R.drawable.ic_dialog_alert);
		b.setMessage("Do you really want to cancel your transaction?");

		b.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				cancelTransaction();
			}
		});

		b.setNegativeButton("No", null);
		b.show();
	}


	/**
	 * proceed is true only after the option fetch, so auto-launch happens once.
	 */
	public void populateButtons(boolean proceed)
	{
		if (paymentOptionsCount == 0)
			return;

		Utils.populateSavedCards(this, canShowSavedCard, true, storedCards, false);

		// A sole saved-card option matches no branch, so nothing launches.
		if (paymentOptionsCount == 1)
		{
			if (isWalletEnabled && proceed)
			{
				payByMkWallet(null);
			}

			else if (isCCEnabled && proceed)
			{
				payByCC(null);
			}

			else if (isDCEnabled && proceed)
			{
				payByDC(null);
			}

			else if (isNBEnabled && proceed)
			{
				payByNetbanking(null);
			}

			return;
		}

		LinearLayout layout = (LinearLayout) findViewById(R.id.new_po_container);
		layout.removeAllViews();

		// 12dp converted to pixels for the current display.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

		ArrayList<Button> btns = new ArrayList<Button>();

		// Button order is saved card, credit, debit, netbanking, wallet.
		if (isSCEnabled && storedCards != null && storedCards.length > 0)
		{
			Button btnSC = new Button(this);
			btnSC.setText("\t\tSaved Card");

			btnSC.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_src_credit_debit), null, null, null);
			btns.add(btnSC);

			btnSC.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					payBySC(v);
				}
			});

		}

		if (isCCEnabled)
		{
			Button btnCC = new Button(this);

			btnCC.setText("\t\tCredit Card");
			btnCC.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_src_credit_debit), null, null, null);
			btns.add(btnCC);
			btnCC.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					payByCC(v);
				}
			});
		}

		if (isDCEnabled)
		{
			Button btnDC = new Button(this);

			btnDC.setText("\t\tDebit Card");
			btnDC.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_src_credit_debit), null, null, null);

			btns.add(btnDC);
			btnDC.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					payByDC(v);
				}
			});
		}

		if (isNBEnabled)
		{
			Button btnNB = new Button(this);

			btnNB.setText("\t\tNetbanking");

			btnNB.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_src_netbanking), null, null, null);

			btns.add(btnNB);
			btnNB.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					payByNetbanking(v);
				}
			});
		}

		if (isWalletEnabled)
		{
			Button btnMW = new Button(this);

			btnMW.setText("\t\tPaycorva Wallet");
			btnMW.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.btn_src_wallet), null, null, null);

			btns.add(btnMW);

			btnMW.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					payByMkWallet(v);
				}
			});
		}

		for (int i = 0; i < btns.size(); i++)
		{
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			Button btn = btns.get(i);

			// Three buttons get top, middle and bottom backgrounds; later buttons get a 2-pixel
			// top margin, and a single button gets the top background.
			if (i == 0)
				btn.setBackgroundResource(R.drawable.sel_btn_top);

			else if (i == btns.size() - 1)
			{
				param.setMargins(0, 2, 0, 0);
				btn.setBackgroundResource(R.drawable.sel_btn_bottom);
			}

			else
			{
				param.setMargins(0, 2, 0, 0);
				btn.setBackgroundResource(R.drawable.sel_btn);
			}

			btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			btn.setPadding(padding, padding, 0, padding);
			btn.setTextColor(getResources().getColorStateList(R.color.s_btn_txt));

			layout.addView(btn, param);
		}

		btns.clear();
		btns = null; // for GC
	}

	/**
	 * Narrows the options to the one the merchant's paymentMethod prefix names, for example
	 * "nb..." keeps only netbanking; an unknown prefix changes nothing. Returns false after
	 * sending status "1" when that option is not enabled.
	 */
	public boolean checkAndEnablePaymentMethodFromMerchantIntent()
	{
		// narrows the enabled options down to the one the merchant asked for, if any
		if (CalraDorRequestHandler.paymentMethod != null && CalraDorRequestHandler.paymentMethod.trim().length() > 0 && paymentOptionsCount > 0)
		{
			boolean sendError = false;

			if (CalraDorRequestHandler.paymentMethod.startsWith("cc"))
			{
				if (isCCEnabled)
				{
					disableAll();
					isCCEnabled = true;
					paymentOptionsCount = 1;
				}

				else
				{
					sendError = true;
				}
			}

			else if (CalraDorRequestHandler.paymentMethod.startsWith("dc"))
			{
				if (isDCEnabled)
				{
					disableAll();
					isDCEnabled = true;
					paymentOptionsCount = 1;
				}

				else
				{
					sendError = true;
				}
			}

			else if (CalraDorRequestHandler.paymentMethod.startsWith("nb"))
			{
				if (isNBEnabled)
				{
					disableAll();
					isNBEnabled = true;
					canShowSavedCard = false;
					paymentOptionsCount = 1;
				}

				else
				{
					sendError = true;
				}
			}

			else if (CalraDorRequestHandler.paymentMethod.startsWith("mw"))
			{
				if (isWalletEnabled)
				{
					disableAll();
					isWalletEnabled = true;
					canShowSavedCard = false;
					paymentOptionsCount = 1;
				}

				else
				{
					sendError = true;
				}
			}

			if (sendError)
			{
				Services.returnToMerchantApp(getIntent(), "1", "Invalid parameter paymentMethod", this);
				return false;
			}

		}

		return true;
	}

	/**
	 * Leaves canShowSavedCard and paymentOptionsCount untouched; callers set those.
	 */
	private void disableAll()
	{
		isSCEnabled = false;
		isCCEnabled = false;
		isDCEnabled = false;
		isNBEnabled = false;
		isWalletEnabled = false;
	}


	/**
	 * Fetches the merchant's enabled options by mid and turns them into the static flags.
	 */
	private class EnabledPaymentOptionsGetter extends AsyncTask<View, Void, String>
	{
		ProgressDialog pleaseWait;

		@Override
		protected void onPreExecute()
		{
			pleaseWait = ProgressDialog.show(PaymentOptionsSelector.this, null, "Establishing a secure connection...", true);
		}

		@Override
		protected String doInBackground(View... values)
		{
			String mid = CalraDorRequestHandler.mid;
			String mode = CalraDorRequestHandler.mode;
			String req = Constants.getServerUrl(mode) + "merchantTxn.do?action=getEnabledOptionsList&mid=" + mid;
			Utils.print("GET PAYMENT OPT |" + req + "|");
			return Services.restRawQuery(req);
		}

		@Override
		protected void onPostExecute(String response)
		{
			Utils.print("GET PAYMENT OPT " + response);

			paymentOptionsCount = 0;

			if (response != null && response.length() > 0)
			{
				// Each code is a substring test on the raw response, so one containing "mw", "cc"
				// and "nb" gives a count of 3.
				if (response.contains("mw"))
				{
					isWalletEnabled = true;
					paymentOptionsCount++;
				}

				if (response.contains("sc"))
				{
					isSCEnabled = true;
					canShowSavedCard = true;
					paymentOptionsCount++;
				}

				if (response.contains("cc"))
				{
					isCCEnabled = true;
					paymentOptionsCount++;

				}

				if (response.contains("dc"))
				{
					isDCEnabled = true;
					paymentOptionsCount++;
				}

				if (response.contains("nb"))
				{
					isNBEnabled = true;
					paymentOptionsCount++;
				}

				// The merchant has already been told on failure, so only the dialog is closed.
				boolean isValid = checkAndEnablePaymentMethodFromMerchantIntent();

				if (!isValid)
				{
					if(pleaseWait != null && pleaseWait.isShowing())
						pleaseWait.dismiss();

					return;
				}

				putData();

				// Saved cards are loaded before drawing, and the listener closes the dialog.
				if (canShowSavedCard)
				{
					GetSavedCards.GetSavedCardsListener l = new GetSavedCards.GetSavedCardsListener()
					{
						@Override
						public void onSavedCardsLoaded(SavedCardResponse.CardDetails[] details)
						{
							if (pleaseWait != null && pleaseWait.isShowing())
								pleaseWait.dismiss();

							storedCards = details;
							populateButtons(true);
						}
					};

					GetSavedCards task = new GetSavedCards(PaymentOptionsSelector.this, CalraDorRequestHandler.mid, CalraDorRequestHandler.email, l);
					task.execute();
				}

				else
				{
					if(pleaseWait != null && pleaseWait.isShowing())
					{
						pleaseWait.dismiss();
						populateButtons(true);
					}
				}

			}

			else
			{
				if(pleaseWait != null && pleaseWait.isShowing())
					pleaseWait.dismiss();

				// A null or empty response is reported as status "98".
				Services.returnToMerchantApp(getIntent(), "98", "User Internet Not Working", PaymentOptionsSelector.this);
			}

		}
	}
}
