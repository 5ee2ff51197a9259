/*
 * Covers netbanking through NetbankingFragment's spinner or through the merchant's bankId extra.
 * Statuses are read with CardPaymentTest.outcome and posted fields with
 * StubServers.lastPaymentPost. The first test shows a second payment opening with a different bank
 * preselected. The second shows a valid bankId skipping the list, an invalid bank or an empty
 * order id returning code 1, and a bankId narrowing the bank list to one entry when other options
 * are offered too.
 */
package com.calrador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** Netbanking: NetbankingFragment's bank list or the merchant's bankId, then the gateway or partner page. */
@RunWith(RobolectricTestRunner.class)
public class NetbankingTest {

	/**
	 * Waits for the host and then for the spinner, since the fragment's views appear after the
	 * activity opens.
	 */
	private static Spinner banks(Device device) {
		PaymentHostActivity host = device.await(PaymentHostActivity.class);
		device.until(() -> host.findViewById(R.id.spinner_netBanking) != null);
		return host.findViewById(R.id.spinner_netBanking);
	}

	/**
	 * Waits until the options screen has added its buttons; callers index into them by position.
	 */
	private static LinearLayout options(Device device) {
		LinearLayout buttons = device.await(PaymentOptionsSelector.class).findViewById(R.id.new_po_container);
		device.until(() -> buttons.getChildCount() > 0);
		return buttons;
	}

	/**
	 * The selection must be set before Continue is tapped, because the tap pays with whatever
	 * position is selected then.
	 */
	private static void choose(Device device, Spinner banks, int position) {
		banks.setSelection(position);
		device.await(PaymentHostActivity.class).findViewById(R.id.btnNetbankingContinue).performClick();
	}

	@Test
	public void chosenBankPaysAndIsPreselectedNextTime() throws Exception {
		Device device = new Device().start(Device.merchantIntent("mid", "M1004", "sdksign", "s1004"));
		Spinner banks = banks(device);
		// M1004 lists two banks; position 1 is "Down Bank", and paying with it fails with code 1
		// and posts bankid DOWNB.
		assertEquals(2, banks.getAdapter().getCount());
		assertEquals("Down Bank", banks.getAdapter().getItem(1));
		assertEquals(0, banks.getSelectedItemPosition());
		choose(device, banks, 1);
		assertEquals("1 Payment Failed", CardPaymentTest.outcome(device));
		assertEquals("DOWNB", StubServers.lastPaymentPost().get("bankid"));

		device = new Device().start(Device.merchantIntent("paymentOption", "nb"));
		banks = banks(device);
		// The new payment opens at position 1 rather than the 0 seen first; position 0 then pays
		// with SBI.
		assertEquals(1, banks.getSelectedItemPosition());
		choose(device, banks, 0);
		assertEquals("0 Payment Successful", CardPaymentTest.outcome(device));
		Map<String, String> post = StubServers.lastPaymentPost();
		assertEquals("SBI", post.get("bankid"));
		assertEquals("3", post.get("txnType"));
		// The default intent's amount is "10.0", posted as 1000; the wallet top-up test likewise
		// posts 5.0 as 500.
		assertEquals("1000", post.get("amount"));
	}

	@Test
	public void merchantBankIdSkipsTheListOrIsRejected() throws Exception {
		// With a valid bankId the list is skipped, and the post carries cardOption netBanking and
		// netBankingCards COOP.
		Device device = new Device().start(Device.merchantIntent("paymentOption", "nb", "bankId", "COOP"));
		assertEquals("0 Payment Successful", CardPaymentTest.outcome(device));
		Map<String, String> post = StubServers.lastPaymentPost();
		assertEquals("netBanking", post.get("cardOption"));
		assertEquals("COOP", post.get("netBankingCards"));

		// An unknown bank id ends with code 1 before any page opens.
		Intent result = new Device().start(Device.merchantIntent("paymentOption", "nb", "bankId", "XYZ")).awaitResult();
		assertEquals("1", result.getStringExtra("statuscode"));
		assertEquals("Invalid Bank ID", result.getStringExtra("statusmessage"));

		// An empty orderid is rejected even with a valid bank: code 1, "Order id missing".
		result = new Device().start(Device.merchantIntent("paymentOption", "nb", "bankId", "SBI", "orderid", "")).awaitResult();
		assertEquals("1", result.getStringExtra("statuscode"));
		assertEquals("Order id missing", result.getStringExtra("statusmessage"));

		// among other options, netbanking lists the merchant's bank, and the others still open after it
		device = new Device().start(Device.merchantIntent("bankId", "SBI"));
		options(device).getChildAt(3).performClick();
		// Button 3 is expected to open netbanking, whose spinner then holds only the merchant's
		// bank.
		assertEquals(1, banks(device).getAdapter().getCount());
		device.top().onBackPressed();
		// Button 2 opens the debit-card list, showing the other options still work after backing
		// out of netbanking.
		options(device).getChildAt(2).performClick();
		PaymentHostActivity host = device.await(PaymentHostActivity.class);
		assertTrue(device.until(() -> host.findViewById(R.id.list_debitcards) != null));
		((ListView) host.findViewById(R.id.drawer_list)).performItemClick(null, 3, 3);
		// Netbanking reached again through drawer position 3 still lists only the one bank.
		Spinner banks = banks(device);
		assertEquals(1, banks.getAdapter().getCount());
		choose(device, banks, 0);
		assertEquals("0 Payment Successful", CardPaymentTest.outcome(device));
		assertEquals("SBI", StubServers.lastPaymentPost().get("bankid"));
	}
}
