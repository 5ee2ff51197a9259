package com.calrador.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * This activity has no UI of its own. It only forwards the payment status extras to the merchant
 * app.
 */
public class WalletResponseHandler extends Activity {

	Intent intent;
	String debitWallet = "";

	/*
	 * (non-Javadoc)
	 * Initialize the basic components for payment
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipping on re-creation keeps the result from being sent to the merchant app twice.
		if (Utils.isActivityRecreating(savedInstanceState, this)) {
			return;
		}
		// Window features must be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		/*
		 * Get data from the screen that is calling it
		 */
		intent = new Intent(getIntent());

		debitWallet = intent.getStringExtra("debitWallet");

		/*
		 * Proceed for handling the response
		 */
		handleResponse("Payment Status", intent.getStringExtra("paymentStatusMsg"), intent.getStringExtra("statuscode"));
	}

	/**
	 * The title argument is not used; only statuscode and msg reach the merchant app.
	 */
	private void handleResponse(String title, String msg, String statuscode) {
		Services.returnToMerchantApp(intent, statuscode, msg, this);
	}

}
