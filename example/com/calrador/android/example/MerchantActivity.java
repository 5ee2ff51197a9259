package com.calrador.android.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrador.android.CalraDorRequestHandler;

/**
 * A merchant app's checkout screen: it starts the SDK with the order, and the SDK comes back to
 * it (config_payment_sdk.xml names it as redirecturl) with the payment's status.
 */
public class MerchantActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = getIntent();
		if (result.hasExtra("statuscode")) {
			System.out.println("Merchant got: statuscode=" + result.getStringExtra("statuscode") + " statusmessage="
					+ result.getStringExtra("statusmessage") + " orderid=" + result.getStringExtra("orderid") + " amount="
					+ result.getStringExtra("amount"));
			return;
		}
		Intent pay = new Intent(this, CalraDorRequestHandler.class);
		pay.putExtra("email", "buyer@example.com");
		pay.putExtra("cell", "9876543210");
		pay.putExtra("amount", "10");
		pay.putExtra("orderid", "ORDER-" + System.currentTimeMillis());
		pay.putExtra("debitWallet", "false");
		startActivity(pay);
	}
}
