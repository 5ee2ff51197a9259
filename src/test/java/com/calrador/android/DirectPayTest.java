/*
 * Tests payments where the merchant's intent carries the card. with appends extras to a card's
 * pairs. pay starts a fresh Device, plays the gateway page if the flow reaches it, and returns the
 * code and message. The cases cover a saved card, the checks made before the gateway, a lost
 * connection and the gateway's outcomes.
 */
package com.calrador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class DirectPayTest {

	static final String[] GOOD_CARD = {"cardNumber", "5555555555554444", "cardExpiry", "12:40", "cardCVV", "123"};

	static String[] with(String[] card, String... extras) {
		// Copies the card pairs and appends the extras, e.g. with(GOOD_CARD, "saveCard", "true")
		// gives eight strings.
		String[] all = java.util.Arrays.copyOf(card, card.length + extras.length);
		System.arraycopy(extras, 0, all, card.length, extras.length);
		return all;
	}

	/** The merchant's statuscode for a direct payment; the gateway page is played when it is reached. */
	static String pay(String... extras) throws Exception {
		Device device = new Device().start(Device.merchantIntent(extras));
		// Either the flow ends before any gateway page or it reaches one; the page is played only
		// in the second case.
		device.until(() -> device.result != null || device.top() instanceof PGWebView);
		if (device.result == null) {
			device.browse();
		}
		Intent result = device.awaitResult();
		return result.getStringExtra("statuscode") + " " + result.getStringExtra("statusmessage");
	}

	@Test
	public void cardDetailsFromTheMerchantPayAndTheCardIsKept() throws Exception {
		assertEquals("0 Transaction successful", pay(with(GOOD_CARD, "saveCard", "true")));
		assertEquals("ORD1", StubServers.lastPaymentPost().get("orderId"));
		assertEquals(2, StubServers.savedCards("buyer@example.com"));
	}

	@Test
	public void checksBeforeTheGatewayGiveTheirCodes() throws Exception {
		assertEquals("1 Invalid card details", pay("cardNumber", "4111111111111112", "cardExpiry", "12:40", "cardCVV", "123"));
		// This expiry is refused with the same message as a bad card number.
		assertEquals("1 Invalid card details", pay("cardNumber", "4111111111111111", "cardExpiry", "01:20", "cardCVV", "123"));
		assertEquals("1 Amount must be numeric with max 2 decimal places only", pay(with(GOOD_CARD, "amount", "10.505")));
		assertEquals("99 Invalid payment option", pay(with(GOOD_CARD, "mid", "M1004")));
		Device device = new Device();
		// the stand-ins go away: no connection
		((AutoCloseable) System.getProperties().remove("stub.server")).close();
		device.start(Device.merchantIntent(GOOD_CARD));
		// With the servers gone, the code is 98 and no payment is posted; losing the network also
		// gives 98, with its own message.
		assertEquals("98", device.awaitResult().getStringExtra("statuscode"));
		assertNull(StubServers.lastPaymentPost());
		Device.offline();
		assertEquals("98 User Internet not working", pay(GOOD_CARD));
	}

	@Test
	public void gatewayOutcomesComeBackThroughTheGatewayPage() throws Exception {
		// A saved card id and a CVV pay without a card number or an expiry.
		assertEquals("0 Transaction successful", pay("cardId", "C1", "cardCVV", "123"));
		assertEquals("C1", StubServers.lastPaymentPost().get("cardId"));
		assertEquals("1 Card declined by the issuing bank", pay("cardNumber", "4000000000000002", "cardExpiry", "12:40", "cardCVV", "123"));
		// a wallet top-up by card: the wallet's checksum needs the merchant's sdksign
		assertEquals("0 Transaction successful", pay(with(GOOD_CARD, "paymentOption", "mw|cc", "email", "rich@example.com")));
		assertEquals("510", StubServers.walletBalance("rich@example.com"));
	}
}
