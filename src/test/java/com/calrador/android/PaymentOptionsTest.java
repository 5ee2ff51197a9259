/*
 * Checks which options the options screen shows and what happens when the merchant narrows or
 * breaks the request. It covers the button labels, a single merchant option going straight to its
 * fragment, a missing connection, and malformed amounts. The frame helper, also used by other
 * tests, reads whatever fragment sits in the host's payment frame. Tests wait on it with
 * Device.until because the fragment attaches after the activity.
 */
package com.calrador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentOptionsTest {

	/**
	 * Returns null while the frame is empty, so instanceof checks inside until simply stay false.
	 */
	static Object frame(PaymentHostActivity host) {
		return host.getSupportFragmentManager().findFragmentById(R.id.payment_frame);
	}

	@Test
	public void buyerWithoutCardsPicksCreditCardAfterTheMappingLoads() throws Exception {
		Device device = new Device().start(Device.merchantIntent("email", "new@example.com"));
		LinearLayout buttons = (LinearLayout) device.await(PaymentOptionsSelector.class).findViewById(R.id.new_po_container);
		device.until(() -> buttons.getChildCount() > 0);
		// With no saved cards there is no "Saved Card" button, so these four labels start at index
		// 0.
		String[] names = { "Credit Card", "Debit Card", "Netbanking", "Wallet" };
		assertEquals(names.length, buttons.getChildCount());
		for (int i = 0; i < names.length; i++) {
			String text = ((Button) buttons.getChildAt(i)).getText().toString();
			// Labels carry a two-tab prefix, so both ends are checked instead of testing equality.
			assertTrue(text, text.startsWith("\t\t") && text.endsWith(names[i]));
		}

		buttons.getChildAt(0).performClick();
		PaymentHostActivity host = device.await(PaymentHostActivity.class);
		// The mapping must already be loaded when the host opens, before the card form appears.
		assertNotNull(Device.mapping());
		assertTrue(device.until(() -> frame(host) instanceof EnterCardDetailsFragment));
	}

	@Test
	public void merchantsPaymentOptionNarrowsToOneThatLaunchesOrElseOne() throws Exception {
		Device device = new Device().start(Device.merchantIntent("paymentOption", "dc"));
		PaymentHostActivity host = device.await(PaymentHostActivity.class);
		// The count is static, so it holds the value from the latest payment started in this
		// process.
		assertEquals(1, PaymentOptionsSelector.paymentOptionsCount);
		assertNotNull(Device.mapping());
		assertTrue(device.until(() -> frame(host) instanceof DebitCardFragment));

		// M1002 rejects nb, so a single unsupported option ends with code 1 rather than showing
		// any screen.
		device = new Device().start(Device.merchantIntent("mid", "M1002", "sdksign", "s1002", "paymentOption", "nb"));
		assertEquals("1", device.awaitResult().getStringExtra("statuscode"));
		assertEquals("Invalid parameter paymentMethod", device.result.getStringExtra("statusmessage"));
	}

	@Test
	public void noConnectionComesBackAsNinetyEight() throws Exception {
		// Device.offline is called once before both starts, and both come back with 98.
		Device.offline();
		Device device = new Device().start(Device.merchantIntent());
		assertEquals("98", device.awaitResult().getStringExtra("statuscode"));
		assertEquals("User Internet Not Working", device.result.getStringExtra("statusmessage"));
		// a direct wallet top-up skips the options: its single option comes back the same
		device = new Device().start(WalletLoginTest.wallet("top@example.com", "9876522222", "debitWallet", "false", "paymentOption", "mw|cc"));
		assertEquals("98", device.awaitResult().getStringExtra("statuscode"));
	}

	@Test
	public void anAmountWithThreeDecimalsOrBelowZeroComesBackAsOne() throws Exception {
		// "10.505" has three decimals and "-1" is below zero; both return code 1 with the same
		// message.
		for (String amount : new String[] { "10.505", "-1" }) {
			Device device = new Device().start(Device.merchantIntent("mid", "M1002", "sdksign", "s1002", "amount", amount));
			assertEquals(amount, "1", device.awaitResult().getStringExtra("statuscode"));
			assertEquals("Amount must be numeric with max 2 decimal places only", device.result.getStringExtra("statusmessage"));
		}
	}
}
