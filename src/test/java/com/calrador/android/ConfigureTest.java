/*
 * Tests how the SDK reads its settings. Extras on the merchant's intent override the config file,
 * and card details in the intent route the flow to DirectPayActivity. A bad debitWallet value or a
 * missing setting ends the flow with code 1 and a message. NoConfigFile makes getIdentifier return
 * 0 for every name, so the app looks as if it ships no config file.
 */
package com.calrador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowResources;

@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {

	@Test
	public void intentExtrasOverrideTheConfigFileAndCardDetailsGoToDirectPay() throws Exception {
		Device device = new Device().start(Device.merchantIntent("mid", "M1002", "sdksign", "s1002", "merchantname", "Card Corner",
				"amount", "25",
				"saveCardByDefault", "false", "allowMixedContent", "true", "cardNumber", "4111111111111111", "cardExpiry", "12:30", "cardCVV", "123"));
		// direct pay goes on by itself to the gateway page, so it may be found under it
		device.until(() -> device.stack.get(0).get() instanceof DirectPayActivity);
		DirectPayActivity pay = (DirectPayActivity) device.stack.get(0).get();

		assertEquals("M1002", pay.getIntent().getStringExtra("mid"));
		assertEquals("s1002", CalraDorRequestHandler.sdkSignVal);
		assertEquals("Card Corner", CalraDorRequestHandler.merchantname);
		// pgResponseUrl is not among the intent's extras, so this value comes from the config
		// file.
		assertEquals("https://localhost/merchant/response", CalraDorRequestHandler.pgResponseUrl);
		// The amount extra "25" is read back as "25.0", so the SDK passes it on in parsed numeric
		// form.
		assertEquals("25.0", pay.getIntent().getStringExtra("amount"));
		assertFalse(CalraDorRequestHandler.saveCardByDefault);
		assertTrue(CalraDorRequestHandler.allowMixedContent);
	}

	@Test
	public void badDebitWalletComesBackAsOne() throws Exception {
		Intent result = new Device().start(Device.merchantIntent("debitWallet", "maybe")).awaitResult();
		assertEquals("1", result.getStringExtra("statuscode"));
		assertEquals("Invalid configuration : debitWallet not valid ", result.getStringExtra("statusmessage"));
	}

	@Test
	@Config(shadows = NoConfigFile.class)
	public void aMissingSettingComesBackAsOne() throws Exception {
		Device device = new Device();
		// merchantname is held statically in CalraDorRequestHandler and the first test sets it, so
		// it is cleared here; the intent then supplies every setting except that one.
		CalraDorRequestHandler.merchantname = "";
		device.start(Device.merchantIntent("mid", "M1001", "mode", "0", "sdksign", "s1001", "redirecturl", Device.MERCHANT,
				"checksumUrl", "https://localhost/merchant/checksum", "pgResponseUrl", "https://localhost/merchant/response"));
		assertEquals("1", device.awaitResult().getStringExtra("statuscode"));
		assertEquals("Incomplete configuration : merchantname not found", device.result.getStringExtra("statusmessage"));
	}

	/** A merchant app that ships no config_payment_sdk.xml. */
	@Implements(Resources.class)
	public static class NoConfigFile extends ShadowResources {
		/**
		 * Returning 0 means that no resource of that name exists, as with Android's getIdentifier.
		 */
		@Implementation
		protected int getIdentifier(String name, String defType, String defPackage) {
			return 0;
		}
	}
}
