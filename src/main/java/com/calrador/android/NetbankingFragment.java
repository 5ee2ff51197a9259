/*
 * Lets the user choose a bank for a netbanking payment and hands that bank to a gateway request.
 * onCreateView reads the netbanking code from the data intent and fetches the cached mapping from
 * MyApp. For the "nb" and "mw|nb" methods it may skip the list, either returning to the merchant
 * app or proceeding at once; otherwise it fills a spinner and restores the last saved bank.
 * proceed turns a 1-based mapping position into a bank id and post URL, saves the id in the
 * activity's preferences, and sends a copied intent to CCAVENUEAPI or ZaakpayAPI. setDataIntent
 * must be called before the view is built to replace the activity's intent.
 */
package com.calrador.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.calrador.android.model.PaymentsMappingAPIResponse.PaymentsMapping;

public class NetbankingFragment extends Fragment {
	/**
	 * Preferences key that holds the bank id chosen last, written by saveBankId and read by
	 * restoreBankId.
	 */
	private static final String PREF_KEY_BANK_ID = "key_bank_id";

	private PaymentsMapping paymentsMappingData;

	private Activity _activity;
	private Intent dataIntent;

	public void setDataIntent(Intent dataIntent) {
		// A null argument is ignored, so any intent set earlier is kept.
		if (dataIntent != null) {
			this.dataIntent = dataIntent;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		_activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When the fragment is re-created from saved state, no view is built.
		if (savedInstanceState != null) {
			return null;
		}

		if (dataIntent == null) {
			dataIntent = _activity.getIntent();
		}
		String nbCode = dataIntent.getStringExtra(Constants.NETBANKING_CODE);
		if (nbCode == null) {
			nbCode = "";
		}

		Utils.print("NetbankingFragment : nbCode " + nbCode);

		// This is null when the code differs from the one stored through MyApp.setPaymentMapping.
		paymentsMappingData = MyApp.getPaymentMapping(nbCode);

		// Handle nb || mw|nb case
		if ("nb".equalsIgnoreCase(CalraDorRequestHandler.paymentMethod)
				|| "mw|nb".equalsIgnoreCase(CalraDorRequestHandler.paymentMethod)) {
			String[] netBankingMappings = paymentsMappingData.getNetBankingMappings();
			if (netBankingMappings == null || netBankingMappings.length == 0) {
				Services.returnToMerchantApp(dataIntent, "1", "Invalid Bank ID", _activity);
				return new View(inflater.getContext());
			}

			// A bank code that was already supplied skips the list. Position 1 is the first
			// mapping entry.
			if (nbCode.length() > 0) {
				proceed(1);
				return new View(inflater.getContext());
			}
		}

		View rootView = inflater.inflate(R.layout.activity_netbanking, container, false);

		final Spinner spinnerBanks = (Spinner) rootView.findViewById(R.id.spinner_netBanking);

		ArrayAdapter<CharSequence> banks = new ArrayAdapter(_activity, android.R.layout.simple_list_item_1,
				PaymentOptionsDecoder.getNames(paymentsMappingData.getNetBankingMappings()));
		spinnerBanks.setAdapter(banks);

		rootView.findViewById(R.id.btnNetbankingContinue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Spinner positions start at 0 and mapping positions start at 1, so the first bank
				// shown is sent as position 1.
				proceed(spinnerBanks.getSelectedItemPosition() + 1);
			}
		});

		restoreBankId(spinnerBanks);

		return rootView;
	}

	/**
	 * Selects the bank saved last. A position of 0 or below leaves the spinner at its default.
	 */
	private void restoreBankId(Spinner spinnerBanks) {
		SharedPreferences preferences = _activity.getPreferences(Context.MODE_PRIVATE);
		String bankId = preferences.getString(PREF_KEY_BANK_ID, "");
		int position = PaymentOptionsDecoder.getBankPositionForBankId(paymentsMappingData.getNetBankingMappings(),
				bankId);
		if (position > 0) {
			spinnerBanks.setSelection(position);
		}
	}

	private void saveBankId(String bankid) {
		SharedPreferences preferences = _activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString(PREF_KEY_BANK_ID, bankid);
		edit.commit();
	}

	public void proceed(int position) {
		// The gateway intent is copied from the activity's intent, not from dataIntent.
		Intent oldIntent = _activity.getIntent();

		String bankid = PaymentOptionsDecoder.getBankCodeForPaymentOption(paymentsMappingData.getNetBankingMappings(),
				position);

		saveBankId(bankid);

		String postUrl = PaymentOptionsDecoder.getPGUrlForPaymentOption(paymentsMappingData.getNetBankingMappings(),
				position);

		// Position 0 sends no request.
		if (position == 0) {
			return;
		} else {
			if (bankid.startsWith("CCAVE")) {
				Intent intent = new Intent(oldIntent);
				intent.putExtra("Merchant_Id", "YOUR_MERCHANT_ID");
				intent.putExtra("Amount", oldIntent.getStringExtra("pgAmount"));
				intent.putExtra("billing_cust_email", oldIntent.getStringExtra("buyerEmail"));
				intent.putExtra("billing_cust_tel", oldIntent.getStringExtra("buyerPhoneNumber"));
				intent.putExtra("billing_cust_address", oldIntent.getStringExtra("buyerAddress"));
				intent.putExtra("billing_cust_city", oldIntent.getStringExtra("buyerCity"));
				intent.putExtra("billing_cust_state", oldIntent.getStringExtra("buyerState"));
				intent.putExtra("billing_cust_country", oldIntent.getStringExtra("buyerCountry"));
				intent.putExtra("billing_zip_code", oldIntent.getStringExtra("buyerPincode"));
				intent.putExtra("merchantIpAddress", oldIntent.getStringExtra("merchantIpAddress"));
				intent.putExtra("cardOption", "netBanking");
				intent.putExtra("Redirect_Url", oldIntent.getStringExtra("returnUrl"));
				// Only the part after the first ':' is sent. For example, "AB:123" gives "123". An
				// id without ':' is sent whole, because indexOf returns -1 and the substring then
				// starts at 0.
				intent.putExtra("netBankingCards", bankid.substring(bankid.indexOf(":") + 1, bankid.length()));
				intent.putExtra("postUrl", postUrl);
									
				// Without a connection the request is skipped and nothing else happens here.
				if (Network.isConnected(_activity)) {
					CCAVENUEAPI ccavenueapi = new CCAVENUEAPI();
					ccavenueapi.request(intent, _activity);
				}

			} else {
				Intent intent = new Intent(oldIntent);
				intent.putExtra("pgAmount", oldIntent.getStringExtra("pgAmount"));
				intent.putExtra("buyerFirstName", oldIntent.getStringExtra("buyerFirstName"));
				intent.putExtra("buyerLastName", oldIntent.getStringExtra("buyerLastName"));
				intent.putExtra("buyerEmail", oldIntent.getStringExtra("buyerEmail"));
				intent.putExtra("buyerPhoneNumber", oldIntent.getStringExtra("buyerPhoneNumber"));
				intent.putExtra("buyerAddress", oldIntent.getStringExtra("buyerAddress"));
				intent.putExtra("buyerCity", oldIntent.getStringExtra("buyerCity"));
				intent.putExtra("buyerState", oldIntent.getStringExtra("buyerState"));
				intent.putExtra("buyerCountry", oldIntent.getStringExtra("buyerCountry"));
				intent.putExtra("buyerPincode", oldIntent.getStringExtra("buyerPincode"));
				intent.putExtra("Mobikwik", oldIntent.getStringExtra("Mobikwik"));
				intent.putExtra("merchantIpAddress", oldIntent.getStringExtra("merchantIpAddress"));
				intent.putExtra("returnUrl", oldIntent.getStringExtra("returnUrl"));
				intent.putExtra("bankid", bankid.substring(bankid.indexOf(":") + 1, bankid.length()));
				// Defaults to 0 when the extra is absent.
				intent.putExtra(Constants.SENDER_TO_WALLET, oldIntent.getIntExtra(Constants.SENDER_TO_WALLET,0));
				intent.putExtra("postUrl", postUrl);
				if (Network.isConnected(_activity)) {
					 ZaakpayAPI zaakpayAPI = new ZaakpayAPI();
					 zaakpayAPI.request(intent, _activity);
				}
			}
		}
	}

}
