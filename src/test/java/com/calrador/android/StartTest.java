/*
 * Checks the default merchant intent end to end. Once the option buttons appear, the request
 * handler's static mid and checksum URL hold the configured values, the amount extra is "10.0",
 * and five options show with Saved Card first. A paymentOption the SDK does not know returns
 * statuscode 1 to the merchant.
 */
package com.calrador.android;

import static org.junit.Assert.assertEquals;

import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void merchantIntentReachesThePaymentOptionsWithTheConfigSettings() throws Exception {
		Device device = new Device().start(Device.merchantIntent());
		PaymentOptionsSelector options = device.await(PaymentOptionsSelector.class);
		LinearLayout buttons = (LinearLayout) options.findViewById(R.id.new_po_container);
		// Buttons are added after the screen opens, so they are read only once at least one
		// exists.
		device.until(() -> buttons.getChildCount() > 0);

		assertEquals("M1001", CalraDorRequestHandler.mid);
		assertEquals("https://localhost/merchant/checksum", CalraDorRequestHandler.checksumUrl);
		assertEquals("10.0", options.getIntent().getStringExtra("amount"));
		assertEquals(5, buttons.getChildCount());
		assertEquals("\t\tSaved Card", ((Button) buttons.getChildAt(0)).getText().toString());
		assertEquals("\t\tCredit Card", ((Button) buttons.getChildAt(1)).getText().toString());
	}

	@Test
	public void badPaymentOptionComesBackToTheMerchantAsOne() throws Exception {
		Device device = new Device().start(Device.merchantIntent("paymentOption", "xx"));
		assertEquals("1", device.awaitResult().getStringExtra("statuscode"));
	}
}
