/*
 * Runs a card payment through a hosted payment page, in three steps. A GetChecksumNew task shows a
 * progress dialog, asks a server for a checksum, then starts a GetEncKeyTask with this fragment as
 * listener. onEncKey stores the returned key and calls openURL, which encrypts the card fields,
 * builds a form-encoded post body and hands it to a PGWebView activity. Buyer and order values are
 * read from the data intent in onCreateView and kept in shared fields that every later step reads,
 * so that method must run before the checksum task starts.
 */
package com.calrador.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calrador.android.model.SavedCardResponse;

import java.util.Date;

public class ZaakpayCardPaymentFragment extends Fragment implements
		GetEncKeyTask.GetEncKeyTaskListener {

	protected Activity _activity;
	protected boolean inWebview = false;
	protected boolean mIsRunning = false;

	protected String buyerName, buyerEmail, buyerFirstName, buyerLastName, buyerAddress, buyerCity, buyerState,
			buyerCountry, buyerPincode, buyerPhoneNumber,
			amount, merchantName,
			returnUrl, returnUrlCopy;

	String date = null, merchantId, mkOrderId, merchantOrderId, checksum, sdkMode;

	protected static final String purpose = "0", purposeDescription = "Recharge", payOption = "3", txnType = "1",
			mode = "0", debitOrCredit = "credit";

	public static final int REQ_CODE_SAVED_CARDS = 0;

	static final String ERROR_CARD_DETAILS = "Invalid card details. Please correct the errors.",
			ERROR_CARD_NUMBER = "Invalid card number",
			ERROR_CVV = "Please enter valid CVV",
			ERROR_ENTER_CARD_NUMBER = "Enter card number",
			ERROR_ENTER_CVV = "Enter CVV",
			ERROR_EXP_MONTH = "Select month",
			ERROR_EXP_YEAR = "Select year";

	public static final String CONNECTION_ERROR = "Please check your internet connectivity and try again.",
			CONNECTION_ERROR_TITLE = "Connection Error!";

	protected static final String TAG = "Payment Gateway",
			ERROR_TITLE = "Error!";

	protected String cardType, pan, cvv, encKey, expiry_month, expiry_year;

	/**
	 * Card list shown for reuse; when a card is chosen, selectedCard is set and openURL sends its
	 * cardId instead of the encrypted card number and expiry.
	 */
	protected SavedCardResponse.CardDetails[] savedCards;

	ProgressDialog dialog;

	/**
	 * Background step that fetches the checksum; on success it chains to the encryption key
	 * request, and on failure it hands the error message back to the calling app through
	 * dataIntent.
	 */
	protected class GetChecksumNew extends
			AsyncTask<String, Void, Void> {

		private String[] response;

		@Override
		protected void onPreExecute() {
			String msg = "Processing your payment request...";

			dialog = ProgressDialog.show(_activity, "", msg, true);

			// The local order id is the current time in milliseconds, so two runs in the same
			// millisecond would get the same id.
			mkOrderId = String.valueOf(new Date().getTime());
			date = CardUtils.getCurrentDate();
		}

		@Override
		protected Void doInBackground(String... params) {
			String email = CalraDorRequestHandler.email;
			String mid = CalraDorRequestHandler.mid;
			merchantOrderId = CalraDorRequestHandler.orderid;
			String txnAmount = CalraDorRequestHandler.amount;
			// Sanitizing runs here, on the worker thread, after onPreExecute has set mkOrderId and
			// date, so those two values are cleaned as well.
			sanitizeParams();
			String req = "";
			// The wallet flow asks the wallet server to verify the payment data, while the other
			// flow calls the merchant's checksum URL with the gateway name, currency and encoded
			// response URL.
			if (PaymentOptionsSelector.isWallet) {
				req = Constants.getServerUrl(sdkMode) +"verifyMobilePaymentData.do?amount="+ amount +"&ipAddr="+ipAddress+
						"&date="+
						CardUtils.getCurrentDate()+
						"&currency="+
						"INR"+
						"&merchantId="+
						merchantId+
						"&txId="+
						mkOrderId+
						"&mode="+
						0+
						"&codeforrecord="+
						"AndroidSDK"+
						"&userId="+
						buyerEmail+
						"&gatewayId="+
						"zaakpay"+
						"&cellNumber="+
						buyerPhoneNumber+
						"&email="+email+
						"&mid="+
						mid+"&orderid="+
						merchantOrderId+"&txnAmount="+
						txnAmount+
						"&isdesktoporwallet="
				+
						"wallet";
			} else {
				req = CalraDorRequestHandler.checksumUrl + "?amount=" +txnAmount
						+ "&ipAddr="+ ipAddress
						+ "&orderid=" + merchantOrderId + "&mid=" + merchantId
						+ Utils.getQueryStringToAppend() + "&pgName=Zaakpay&"
						+ "currency" + "=" + CalraDorRequestHandler.currency+ "&"
						+ "pgResponseUrl" + "=" + CalraDorRequestHandler.encodedPgResponseUrl;
			}
			// The response array is read through statusIndex and messageIndex in onPostExecute.
			response = Services.restQuery(req, _activity.getApplicationContext());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			if (response[statusIndex].equalsIgnoreCase("SUCCESS")) {

				// the checksum is the message text from the first line break on
				checksum = response[messageIndex].substring(response[messageIndex].indexOf('\n')).trim();
				GetEncKeyTask task = new GetEncKeyTask(_activity, ZaakpayCardPaymentFragment.this);
				task.execute();
			} else {
				String message = response[messageIndex];

				if (message != null && message.contains(":")) {
			
					// Only the second piece is returned as the error text, so "ERR:Card
					// declined\n" becomes "Card declined", and "A:B:C" becomes just "B".
					String[] splitted = message.split(":");
					Services.returnToMerchantApp(dataIntent,
										"1",
										splitted[1].replace("\n",""),_activity);
				} else {
					
					Services.returnToMerchantApp(dataIntent,
							"1",
							message,_activity);
				}
			}
		}
	}

	/**
	 * Returns null here, so openURL falls back to buyerName for the name on the card; a subclass
	 * can return a card holder name to use instead.
	 */
	protected String getSaveCardName() {
		return null;
	}

	protected Intent dataIntent;

	/**
	 * A null intent is ignored, leaving any earlier one in place; if none was ever set,
	 * onCreateView falls back to the host activity's intent.
	 */
	public void setDataIntent(Intent intent) {

		if (intent != null) {
			this.dataIntent = intent;
		}
	}

	protected SavedCardResponse.CardDetails selectedCard;


	protected boolean storeThisCard;
	String ipAddress;

	/**
	 * Field: It is never read in the code shown.
	 */
	int formValid = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		_activity = activity;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// On recreation from saved state the method returns before any field is filled, so none of
		// the buyer, amount or merchant values are set for that instance.
		if (savedInstanceState != null) {
			return null;
		}
		if (dataIntent == null) {
				dataIntent = _activity.getIntent();
		}
		merchantName = dataIntent.getStringExtra("Mobikwik");
		// The wallet flow takes the amount and return URL from the intent, while the other flow
		// takes the plain amount extra and the handler's response URL.
		if (PaymentOptionsSelector.isWallet) {
			amount = dataIntent.getStringExtra("pgAmount");
			returnUrl = dataIntent.getStringExtra("returnUrl");
		} else {
			amount = dataIntent.getStringExtra("amount");
			returnUrl = CalraDorRequestHandler.pgResponseUrl;
		}
		// The gateway merchant id depends on the amount, so it must be looked up after the amount
		// is read.
		merchantId = PaymentOptionsDecoder.getZaakpayMerchantIdForAmount(amount);
		sdkMode = dataIntent.getStringExtra("mode");
		buyerEmail = dataIntent.getStringExtra("buyerEmail");
		buyerPhoneNumber = dataIntent.getStringExtra("buyerPhoneNumber");
		buyerFirstName = dataIntent.getStringExtra("buyerFirstName");
		buyerLastName = dataIntent.getStringExtra("buyerLastName");
		buyerPincode = dataIntent.getStringExtra("buyerPincode");
		buyerCity = dataIntent.getStringExtra("buyerCity");
		buyerAddress = dataIntent.getStringExtra("buyerAddress");
		buyerCountry = dataIntent.getStringExtra("buyerCountry");
		buyerState = dataIntent.getStringExtra("buyerState");
		buyerName = buyerFirstName;
		ipAddress = dataIntent.getStringExtra("merchantIpAddress");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Called from onEncKey once encKey is set; each encryptField call below needs that key.
	 */
	protected void openURL() {

		// The cvv field now holds encrypted text in place of the raw value, and the same holds
		// later for pan and the expiry fields when a new card is sent.
		cvv = CardUtils.encryptField(cvv, encKey);

		String zpOrderid = "", zpReturnUrl = "";
		
		// The order id and return URL must match the branch that made the checksum: the wallet
		// flow uses the time-based id and the sanitized return URL, and the other flow uses the
		// merchant's order id.
		if (PaymentOptionsSelector.isWallet) {
			zpOrderid = mkOrderId;
			zpReturnUrl = returnUrlCopy;
		} else {
			zpOrderid = merchantOrderId;
			zpReturnUrl = CalraDorRequestHandler.encodedPgResponseUrl;
		}
		String name = Utils.isNull(getSaveCardName()) ? buyerName
				: getSaveCardName();
		// The amount goes through a helper with operation code 3 and "100", then the cast drops
		// any fraction, so a result of 12345.9 is sent as 12345.
		double amtD = CommonUtils.performArithmeticCalculations(amount, "100",3);
		int amtint = (int) amtD;
		String postdata = "buyerEmail=" + buyerEmail + "&"
				+ "amount" + "=" + amtint + "&"
				+ "buyerPhoneNumber" + "=" + buyerPhoneNumber + "&"
				+ "merchantIpAddress" + "=" + ipAddress + "&"
				+ "txnDate" + "=" + date + "&"
				+ "currency" + "=" + CalraDorRequestHandler.currency + "&"
				+ "merchantIdentifier" + "=" + merchantId + "&"
				+ "buyerAddress" + "=" + buyerAddress + "&"
				+ "buyerCountry" + "=" + buyerCountry + "&"
				+ "buyerState" + "=" + buyerState + "&"
				+ "buyerCity" + "=" + buyerCity + "&"
				+ "buyerFirstName" + "=" + buyerFirstName + "&"
				+ "buyerLastName" + "=" + buyerLastName + "&"
				+ "buyerPincode" + "=" + buyerPincode + "&"
				+ "zpPayOption" + "=" + payOption + "&"
				+ "purpose" + "=" + purpose + "&"
				+ "productDescription" + "=" + purposeDescription + "&"
				+ "txnType" + "=" + txnType + "&"
				+ "checksum" + "=" + checksum + "&"
				+ "orderId" + "=" + zpOrderid + "&"
				+ "mode" + "=" + mode + "&"
				+ "nameoncard" + "=" + name + "&"
				+ "debitorcredit" + "=" + debitOrCredit;

		// With no saved card chosen, the encrypted number, card type and expiry are sent, plus
		// saveCard only when the user asked to store the card; a saved card is sent by its id
		// alone.
		if (selectedCard == null) {

			this.pan = CardUtils.encryptField(pan, encKey);

			this.expiry_month = CardUtils.encryptField(expiry_month, encKey);
			this.expiry_year = CardUtils.encryptField(expiry_year, encKey);

			postdata += "&encrypted_pan" + "=" + pan + "&"
					+ "card" + "=" + cardType + "&"
					+ "encrypted_expiry_month" + "="
					+ expiry_month + "&"
					+ "encrypted_expiry_year" + "="
					+ expiry_year;

			if (storeThisCard)
				postdata += "&saveCard=true";

		} else {
			postdata += "&cardId=" + selectedCard.cardId;
		}

		postdata += "&encryptedcvv=" + cvv + "&"
				+ "showMobile" + "=" + "true&"
				+ "returnUrl" + "=" + zpReturnUrl;

		// An explicit postUrl extra wins; otherwise the URL comes from the credit card payment
		// mapping.
		String url = dataIntent.getStringExtra("postUrl");

		if (Utils.isNull(url)) {
			url = PaymentOptionsDecoder.getPGUrlForPaymentOption(MyApp.getPaymentMapping("").getCreditCardMappings(),1);
		}

		// The new intent copies every extra of dataIntent, so the web view gets the caller's data
		// along with the gateway URL and post body, and the host activity is then finished.
		Intent intent = new Intent(dataIntent);
		intent.setClass(_activity.getBaseContext(), PGWebView.class);
		intent.putExtra(Constants.PG_URL_KEY, url);
		intent.putExtra(Constants.PG_DATA_KEY,postdata);
		intent.putExtra(Constants.SENDER_TO_WALLET, dataIntent.getIntExtra(Constants.SENDER_TO_WALLET, 0));
		_activity.startActivity(intent);
		_activity.finish();

		Utils.print(postdata);
	}

	/**
	 * Positions in the string array returned by Services.restQuery.
	 */
	final int statusIndex = 0, balanceIndex = 1, messageIndex = 2, versionIndex = 3;

	public void sanitizeParams() {

		buyerEmail = ParamSanitizer.sanitizeParam(buyerEmail);
		amount = ParamSanitizer.sanitizeParam(amount);
		buyerPhoneNumber = ParamSanitizer.sanitizeParam(buyerPhoneNumber);
		ipAddress = ParamSanitizer.sanitizeParam(ipAddress);
		date = ParamSanitizer.sanitizeParam(date);
		merchantId = ParamSanitizer.sanitizeParam(merchantId);
		buyerAddress = ParamSanitizer.sanitizeParam(buyerAddress);
		buyerCountry = ParamSanitizer.sanitizeParam(buyerCountry);
		buyerState = ParamSanitizer.sanitizeParam(buyerState);
		buyerCity = ParamSanitizer.sanitizeParam(buyerCity);
		buyerFirstName = ParamSanitizer.sanitizeParam(buyerFirstName);
		buyerLastName = ParamSanitizer.sanitizeParam(buyerLastName);
		mkOrderId = ParamSanitizer.sanitizeParam(mkOrderId);
		buyerPincode = ParamSanitizer.sanitizeParam(buyerPincode);
		buyerName = ParamSanitizer.sanitizeParam(buyerName);
		merchantOrderId = ParamSanitizer.sanitizeParam(merchantOrderId);
		// returnUrl itself is left as it was; only returnUrlCopy, which the wallet branch of
		// openURL uses, holds the sanitized URL.
		returnUrlCopy = ParamSanitizer.SanitizeURLParam(returnUrl);
	}

	@Override
	public void onEncKey(String response) {
		encKey = response;

		if (response == null) {
			UIFunctions.showToast(_activity.getApplicationContext(), CONNECTION_ERROR_TITLE);
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}
		else {
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			openURL();

		}
	}

}
