/*
 * Covers the final debit after wallet OTP login. WalletDebitConfirmation shows the account,
 * balance and amount, and its pay button debits the wallet held by StubServers. When the app's
 * shared preferences are cleared before paying, the server's 60 code and message come back
 * unchanged and the balance is untouched.
 */
package com.calrador.android;

import static com.calrador.android.WalletLoginTest.otpLogin;
import static com.calrador.android.WalletLoginTest.text;
import static com.calrador.android.WalletLoginTest.wallet;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class WalletDebitTest {

	@Test
	public void payNowDebitsTheWalletAndReturnsZero() throws Exception {
		Device device = new Device().start(wallet("rich@example.com", "9876500001"));
		otpLogin(device, "9876500001");
		WalletDebitConfirmation confirm = device.await(WalletDebitConfirmation.class);
		assertEquals("Wallet: rich@example.com", text(confirm, R.id.walletUsr));
		assertEquals("Rs. 500", text(confirm, R.id.walletBalAmt));
		assertEquals("Rs. 10.0", text(confirm, R.id.walletPayAmt));
		confirm.findViewById(R.id.confPay).performClick();
		Intent result = device.awaitResult();
		assertEquals("0", result.getStringExtra("statuscode"));
		assertEquals("Payment Successful", result.getStringExtra("statusmessage"));
		// 500 minus the 10 paid leaves 490.
		assertEquals("490", StubServers.walletBalance("rich@example.com"));
	}

	@Test
	public void refusedDebitReturnsTheServersCodeAndMessage() throws Exception {
		Device device = new Device().start(wallet("rich@example.com", "9876500001"));
		otpLogin(device, "9876500001");
		WalletDebitConfirmation confirm = device.await(WalletDebitConfirmation.class);
		// MK_SHARED_PREF holds the MK_REQID that OTP login writes, as WalletLoginTest checks.
		// commit writes synchronously, so the entry is gone before the pay tap.
		confirm.getSharedPreferences("MK_SHARED_PREF", Context.MODE_PRIVATE).edit().clear().commit();
		confirm.findViewById(R.id.confPay).performClick();
		Intent result = device.awaitResult();
		assertEquals("60", result.getStringExtra("statuscode"));
		assertEquals("User Authentication Failed", result.getStringExtra("statusmessage"));
		assertEquals("500", StubServers.walletBalance("rich@example.com"));
	}
}
