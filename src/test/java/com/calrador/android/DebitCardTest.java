/*
 * Tests the debit card list that is built from the payment mapping. tap checks that the list shows
 * each mapping's name in order, then clicks the first option whose bank code has, or lacks, a
 * colon. A code without a colon leads to the card form and then the gateway. A code with a colon
 * posts straight to the page named in the mapping.
 */
package com.calrador.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** Debit card: DebitCardFragment's list from the mapping, then the card form or the partner bank's page. */
@RunWith(RobolectricTestRunner.class)
public class DebitCardTest {

	/** Taps the debit option whose mapping code has (or has not) a partner prefix. */
	private static String[] tap(Device device, boolean partner) {
		PaymentHostActivity host = device.await(PaymentHostActivity.class);
		device.until(() -> host.findViewById(R.id.list_debitcards) != null);
		ListView list = host.findViewById(R.id.list_debitcards);
		String[] mappings = Device.mapping().getDebitCardMappings();
		assertEquals(mappings.length, list.getAdapter().getCount());
		for (int row = 0; row < mappings.length; row++) {
			// A mapping reads name|bank code|post url, so "Bank|X:Y|url" splits into three parts;
			// the pipe is escaped because split takes a regex.
			String[] option = mappings[row].split("\\|");
			assertEquals(option[0], list.getAdapter().getItem(row));
			if (option[1].contains(":") == partner) {
				list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
				// Lets the work from the click settle before the caller waits for the next screen.
				device.run();
				return option;
			}
		}
		throw new AssertionError("no such option");
	}

	@Test
	public void gatewayOptionOpensTheCardFormWithItsUrlAndBank() throws Exception {
		Device device = new Device().start(Device.merchantIntent("paymentOption", "dc"));
		String[] option = tap(device, false);
		View form = CardPaymentTest.cardForm(device);
		CardPaymentTest.fill(form, "4111111111111111", 12, 5, "123", "Buyer One");
		CardPaymentTest.pay(form);
		PGWebView page = device.await(PGWebView.class);
		assertEquals(option[2], page.getIntent().getStringExtra(Constants.PG_URL_KEY));
		assertEquals(option[1], page.getIntent().getStringExtra("bankid"));
		assertEquals("0 Payment Successful", CardPaymentTest.outcome(device));
		assertEquals("1000", StubServers.lastPaymentPost().get("amount"));
	}

	@Test
	public void partnerOptionPostsToThePartnerPage() throws Exception {
		Device device = new Device().start(Device.merchantIntent("paymentOption", "dc"));
		String[] option = tap(device, true);
		assertEquals(option[2], device.await(PGWebView.class).getIntent().getStringExtra(Constants.PG_URL_KEY));
		assertEquals("0 Payment Successful", CardPaymentTest.outcome(device));
		Map<String, String> post = StubServers.lastPaymentPost();
		assertEquals("NonMoto", post.get("cardOption"));
		// The part of the bank code after the colon is posted as NonMotoCardType, and the amount
		// here goes out as "10.0", unlike the "1000" sent from the card form.
		assertEquals(option[1].substring(option[1].indexOf(':') + 1), post.get("NonMotoCardType"));
		assertEquals("10.0", post.get("Amount"));
	}
}
