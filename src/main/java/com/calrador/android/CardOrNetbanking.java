/*
 * Shows the payment-options screen and hands the caller's extras on to PaymentHostActivity, tagged
 * with the chosen method ("sc", "cc", "dc" or "nb"). onCreate copies the incoming intent. When the
 * wallet is not being debited and the request handler's payment method names one card or
 * netbanking option, it jumps straight to that option and sets proceedToNext, so onStart hides the
 * layout. Otherwise it loads saved cards in the background and preloads payment mapping data. Each
 * pay method ends in startPayment, which launches only once checkMappingData finds or loads
 * mapping data for nbCode.
 */
package com.calrador.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calrador.android.model.SavedCardResponse;

public class CardOrNetbanking extends Activity implements GetSavedCards.GetSavedCardsListener {


	/**
	 * Just forwards control to another activity...
	 */
	Intent intent = new Intent();
	/**
	 * Stays empty unless the "mw|nb" shortcut reads it from the intent; it keys both the mapping
	 * lookup and the mapping load.
	 */
	private String nbCode = "";
	private ProgressDialog waitDialog;
	/**
	 * True only when onCreate chose a single option itself; it adds "singleOpt", hides the layout
	 * and lets an offline failure return to the merchant app.
	 */
	private boolean proceedToNext;
	/**
	 * Static, so it is shared by every instance; onCreate clears it and onSavedCardsLoaded fills
	 * it.
	 */
	static SavedCardResponse.CardDetails[] storedCards = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 
		// On recreation this returns before any layout or field setup.
		if(Utils.isActivityRecreating(savedInstanceState, this)){
			return;
		}
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_card_or_netbanking);
		Utils.configHeaderAndFooter(this, "Payment Options");
		storedCards = null;
		// Works on a copy, so extras added by the pay methods never change getIntent(), which
		// putExtras still reads from.
		intent = new Intent(getIntent());

		String addAmount = getIntent().getStringExtra("pgAmount");

		TextView tvPayTo = (TextView) findViewById(R.id.amount);
		Utils.setPayMessage(tvPayTo, CalraDorRequestHandler.amount, addAmount);

		// Only the string "true", in any case, counts; a missing extra gives false.
		boolean isDebitWallet = String.valueOf(true).equalsIgnoreCase(
				getIntent().getStringExtra("debitWallet"));
		String payOpt = CalraDorRequestHandler.paymentMethod;

		if (!isDebitWallet) {

			try {

				// equalsIgnoreCase also matches "MW|CC". Each shortcut returns, so saved cards are
				// never loaded on that path.
				if ("mw|cc".equalsIgnoreCase(payOpt)) {
					proceedToNext = true;
					payByCC(null);
					return;
				} else if ("mw|dc".equalsIgnoreCase(payOpt)) {
					proceedToNext = true;
					payByDC(null);
					return;
				} else if ("mw|nb".equalsIgnoreCase(payOpt)) {
					nbCode = getIntent().getStringExtra(Constants.NETBANKING_CODE);

					proceedToNext = true;

					payByNetbanking(null);

					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reached for wallet debits, for unmatched methods, or after a shortcut throws.
		getSavedCardsForWallet();

		// false only preloads mapping data and never starts an activity.
		checkMappingData(false);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// storedCards is usually still null here, so the saved button stays hidden until the async
		// callback calls this again with true.
		configSavedCards(false);
		
		if (proceedToNext) {
			View v = findViewById(R.id.layout_card_or_nb_main);
			if (v != null) {
				// making it invisible instead of Gone
				v.setVisibility(View.INVISIBLE);
			}
		} 
	}

	
	private void getSavedCardsForWallet(){
		waitDialog = ProgressDialog.show(this, "", "Processing...", true);
		GetSavedCards task = new GetSavedCards(CardOrNetbanking.this, CalraDorRequestHandler.mid,
				WalletRequestHandler.email, this);
		task.execute();
	}

	private void configSavedCards(boolean showSaved) {
		View btnSaved = findViewById(R.id.button_saved);
		View btnCredit = findViewById(R.id.button_credit);

		// With cards, the credit button gets the sel_btn background and the saved button shows;
		// with none, the saved button is gone and credit takes sel_btn_top.
		if (storedCards != null && storedCards.length != 0) {
			btnCredit.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.sel_btn));
			btnSaved.setVisibility(View.VISIBLE);
			if (showSaved) {
				btnSaved.performClick();
			}
		} else {
			btnSaved.setVisibility(View.GONE);
			btnCredit.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.sel_btn_top));
		}

		Utils.populateSavedCards(this, true, true, storedCards, proceedToNext);
	}

	/**
	 * Starts PaymentHostActivity with the saved cards payment option.
	 */   
	public void payBySC(View view){

		// The same intent field is reused on every tap, so extras from an earlier choice stay on
		// it.
		intent.setClass(getBaseContext(), PaymentHostActivity.class);
		intent.putExtra("extraData", "sc");

		startPayment();

	}

	public void payByCC(View view){

		intent.setClass(getBaseContext(), PaymentHostActivity.class);
		intent.putExtra("methodIsCredit", true);
		intent.putExtra("extraData", "cc");

		startPayment();

	}

	public void payByDC(View view){

		intent.setClass(getBaseContext(), PaymentHostActivity.class);
		intent.putExtra("methodIsCredit", false);
		intent.putExtra("extraData",  "dc");

		startPayment();

	}

	public void payByNetbanking(View view) {
		intent.setClass(getBaseContext(), PaymentHostActivity.class);
		intent.putExtra("extraData", "nb");
		intent.putExtra(Constants.NETBANKING_CODE, nbCode);
		startPayment();
	}

	/**
	 * Extras must be on the intent before checkMappingData, because it may start the activity at
	 * once or later from the load callback.
	 */
	public void startPayment(){
		putExtras(intent);
		if(proceedToNext){
			intent.putExtra("singleOpt", "true");
		}
		intent.putExtra("CardOrNetbanking", "true");
		
		checkMappingData(true);
	}




	void putExtras(Intent intent) {
		intent.putExtra("pgAmount", getIntent().getStringExtra("pgAmount"));
		intent.putExtra("buyerFirstName",getIntent().getStringExtra("buyerFirstName"));
		intent.putExtra("buyerLastName",getIntent().getStringExtra("buyerLastName"));
		intent.putExtra("buyerEmail", getIntent().getStringExtra("buyerEmail"));
		intent.putExtra("buyerPhoneNumber",getIntent().getStringExtra("buyerPhoneNumber"));
		intent.putExtra("buyerAddress", getIntent().getStringExtra("buyerAddress"));
		intent.putExtra("buyerCity", getIntent().getStringExtra("buyerCity"));
		intent.putExtra("buyerState", getIntent().getStringExtra("buyerState"));
		intent.putExtra("buyerCountry", getIntent()	.getStringExtra("buyerCountry"));
		intent.putExtra("buyerPincode", getIntent().getStringExtra("buyerPincode"));
		intent.putExtra("merchantIpAddress", getIntent().getStringExtra("merchantIpAddress"));
		intent.putExtra("Mobikwik", getIntent().getStringExtra("Mobikwik"));
		intent.putExtra("returnUrl", getIntent().getStringExtra("returnUrl"));

		// Defaults to 0 when the caller sent no value.
		intent.putExtra(Constants.SENDER_TO_WALLET,
				getIntent().getIntExtra(Constants.SENDER_TO_WALLET, 0));
	}
	
	private void checkMappingData(boolean launchActivityOnSuccess){

		// Offline, this still goes to showMessageNoPaymentMappingData, which checks the network
		// again and acts on proceedToNext.
		if (Network.isConnected(CardOrNetbanking.this)) {
			// checking first either we have payment mapping data or not
			// if we don't have then set the procedure to load it.
			if (MyApp.getPaymentMapping(nbCode) == null) {
				showMessageNoPaymentMappingData(launchActivityOnSuccess);
			} else {
				if(launchActivityOnSuccess){
					startActivity(intent);
				}
				
			}
		} else {
			showMessageNoPaymentMappingData(launchActivityOnSuccess);
		}
	}

	private void showMessageNoPaymentMappingData(
			final boolean launchActivityOnSuccess) {

		// Offline, only an auto-selected option returns to the merchant app; otherwise nothing is
		// launched and nothing is shown.
		if (Network.isConnected(getBaseContext())) {
			final ProgressDialog pleaseWait = ProgressDialog.show(
					CardOrNetbanking.this, "",
					"Establishing a secure connection...", true);

			LoadPaymentsMapping.PaymentMappingLoadListener loadListener = new LoadPaymentsMapping.PaymentMappingLoadListener() {

				@Override
				public void onMappingLoaded(boolean isSuccess) {
					if (pleaseWait != null && pleaseWait.isShowing()) {
						pleaseWait.dismiss();
					}

					// A failed load is reported, as code "98", only when a launch was requested; a
					// failed preload from onCreate is silent.
					if (!isSuccess && launchActivityOnSuccess) {
						Services.returnToMerchantApp(getIntent(),
								"98",
								"User Internet Not Working",
								CardOrNetbanking.this);
						return;

					} 

					if(isSuccess && launchActivityOnSuccess){
						startActivity(intent);
					}

				}
			};
			LoadPaymentsMapping loadPaymentsMapping = new LoadPaymentsMapping(
					getBaseContext(), true, loadListener, nbCode);
			loadPaymentsMapping.execute();
		} else {
			if (proceedToNext) {
				Services.returnToMerchantApp(getIntent(),
						"98",
						"User Internet Not Working", this);
			}
		}

	}

	@Override
	public void onBackPressed() {
		Utils.backPressed(this);
	}

	@Override
	public void onSavedCardsLoaded(SavedCardResponse.CardDetails[] storedCards) {
           
		// GetSavedCards calls this back. It stores the cards, reconfigures the buttons with
		// showSaved true, then dismisses the dialog opened in getSavedCardsForWallet.
		CardOrNetbanking.storedCards=storedCards;
		configSavedCards(true);
		
		if(waitDialog!=null && waitDialog.isShowing()){
			waitDialog.dismiss();
		}

	}
}
