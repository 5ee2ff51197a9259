/*
 * Covers adding money to the wallet when the balance is short or when a top-up is asked for alone.
 * PGPaymentConfirmation shows the status and CardOrNetbanking offers card or netbanking. A card,
 * saved-card or bank payment then runs through the gateway page before the wallet is debited or
 * the top-up status is returned. payByCard, carryOn and topUp chain these screens and are also
 * used by WalletLoginTest and SavedCardsTest. Balances and posts are read back from StubServers.
 */
package com.calrador.android;

import static com.calrador.android.WalletLoginTest.click;
import static com.calrador.android.WalletLoginTest.otpLogin;
import static com.calrador.android.WalletLoginTest.screen;
import static com.calrador.android.WalletLoginTest.text;
import static com.calrador.android.WalletLoginTest.wallet;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class WalletTopUpTest {

	/** Fills the card form (expiry 12 of next year, CVV 123) and pays on the gateway page. */
	static void payByCard(Device device, String pan) throws Exception {
		// The form must be in the frame with its view before any field is set.
		View form = screen(device, EnterCardDetailsFragment.class);
		((EditText) form.findViewById(R.id.card_number)).setText(pan);
		((Spinner) form.findViewById(R.id.spinner_month)).setSelection(12);
		((Spinner) form.findViewById(R.id.spinner_year)).setSelection(2);
		((EditText) form.findViewById(R.id.editText_cvv)).setText("123");
		((EditText) form.findViewById(R.id.name_on_card)).setText("Buyer");
		click(device, form, R.id.btnPay);
		// Card payments finish on the gateway page, which browse runs.
		device.browse();
	}

	/** The top-up's status screen, left by its Continue button. */
	static void carryOn(Device device) {
		// Continue is found as the last child of addAmountMsg's parent, so this depends on that
		// layout order.
		ViewGroup body = (ViewGroup) device.await(PGPaymentConfirmation.class).findViewById(R.id.addAmountMsg).getParent();
		body.getChildAt(body.getChildCount() - 1).performClick();
		device.run();
	}

	/** A new wallet's top-up screen, then a tap on one of its payment buttons. */
	static CardOrNetbanking topUp(Device device, int button) {
		carryOn(device);
		CardOrNetbanking options = device.await(CardOrNetbanking.class);
		// The button id passed in chooses credit card or netbanking.
		options.findViewById(button).performClick();
		device.run();
		return options;
	}

	static String status(Device device) {
		return device.awaitResult().getStringExtra("statuscode");
	}

	@Test
	public void shortBalanceIsToppedUpByCardThenDebited() throws Exception {
		Device device = new Device().start(wallet("poor@example.com", "9876500002"));
		otpLogin(device, "9876500002");
		assertEquals("Rs. 5", text(device.await(PGPaymentConfirmation.class), R.id.walletBalAmt));
		CardOrNetbanking options = topUp(device, R.id.button_credit);
		// A balance of 5 against an amount of 10.0 leaves 5.0 to add.
		assertTrue(options.getIntent().getStringExtra("addMoneyMsg").contains("Rs. 5.0"));
		assertEquals("Add Rs. 5.0 to your wallet to pay Rs. 10.0 to Demo Store", text(options, R.id.amount));
		payByCard(device, "4111111111111111");
		Map<String, String> post = StubServers.lastPaymentPost();
		// The 5.0 top-up is posted as 500.
		assertEquals("500", post.get("amount"));
		// The return URL carries the email with @ encoded as %40, the mid, the order id, the 5.0
		// top-up and version 4.
		assertEquals(Constants.getServerUrl("0") + "mobilePaymentResponse.do?userId=poor%40example.com&param1=M1003&param2=ORD1&param3=5.0&version=4",
				post.get("returnUrl"));
		device.await(WalletDebitConfirmation.class).findViewById(R.id.confPay).performClick();
		assertEquals("0", status(device));
		assertEquals("0", StubServers.walletBalance("poor@example.com"));
	}

	@Test
	public void topUpAloneAndFailedTopUpsReturnTheirCodes() throws Exception {
		// With debitWallet false the whole 10.0 is added and the payment returns 0 with no debit.
		Device device = new Device().start(wallet("top@example.com", "9876522222", "debitWallet", "false"));
		assertTrue(text(topUp(device, R.id.button_credit), R.id.amount).startsWith("Add Rs. 10.0 in your "));
		payByCard(device, "4111111111111111");
		assertEquals("0", status(device));
		assertEquals("10", StubServers.walletBalance("top@example.com"));

		for (String debit : new String[] {"true", "false"}) {
			device = new Device().start(wallet("top@example.com", "9876522222", "debitWallet", debit));
			topUp(device, R.id.button_credit);
			// Card 4000000000000002 is refused. The result is 30 when a debit was to follow and 1
			// for a top-up alone, and the balance does not change.
			payByCard(device, "4000000000000002");
			Intent result = device.awaitResult();
			assertEquals(debit.equals("true") ? "30" : "1", result.getStringExtra("statuscode"));
			assertEquals("0", StubServers.walletBalance("top@example.com"));
		}

		// an email with a plus reaches the wallet's return page whole
		device = new Device().start(wallet("top+up@example.com", "9876533333", "debitWallet", "false"));
		topUp(device, R.id.button_credit);
		payByCard(device, "4111111111111111");
		assertEquals("0", status(device));
		// The balance is kept under the full address, so the + reached the server unchanged.
		assertEquals("10", StubServers.walletBalance("top+up@example.com"));
	}

	@Test
	public void savedCardAndNetbankingTopUpsInWalletMode() throws Exception {
		Device device = new Device().start(wallet("buyer@example.com", "9876543210"));
		carryOn(device);
		// In wallet mode Continue leads to the saved cards, whose first row is the wallet
		// account's card.
		View row = ((ViewGroup) screen(device, SavedCardsFragment.class).findViewById(R.id.saved_cards_container)).getChildAt(0);
		assertEquals("4111-XXXX-XXXX-1111", text(row, R.id.txt_saved_card));
		((EditText) row.findViewById(R.id.edit_saved_cvv)).setText("123");
		click(device, row, R.id.btnSavedPay);
		device.browse();
		assertEquals("C1", StubServers.lastPaymentPost().get("cardId"));
		device.await(WalletDebitConfirmation.class);
		// The saved-card top-up puts 10 in the wallet before the debit screen is used.
		assertEquals("10", StubServers.walletBalance("buyer@example.com"));

		device = new Device().start(wallet("top@example.com", "9876522222"));
		topUp(device, R.id.button_netbanking);
		// Continue with the default selection pays with SBI.
		click(device, screen(device, NetbankingFragment.class), R.id.btnNetbankingContinue);
		device.browse();
		assertEquals("SBI", StubServers.lastPaymentPost().get("bankid"));
		device.await(WalletDebitConfirmation.class);
		assertEquals("10", StubServers.walletBalance("top@example.com"));
	}

	@Test
	public void directMethodsGoStraightToTheCardFormOrTheBank() throws Exception {
		// a fresh process: no wallet login has run
		WalletRequestHandler.sdkSignVal = null;
		// "mw|cc" goes straight to the card form without the status or top-up screens.
		Device device = new Device().start(wallet("top@example.com", "9876522222", "debitWallet", "false", "paymentOption", "mw|cc"));
		payByCard(device, "4111111111111111");
		assertEquals("0", status(device));

		device = new Device().start(wallet("top@example.com", "9876522222", "debitWallet", "false", "paymentOption", "mw|dc"));
		((ListView) screen(device, DebitCardFragment.class).findViewById(R.id.list_debitcards)).performItemClick(null, 0, 0);
		payByCard(device, "4111111111111111");
		assertEquals("0", status(device));

		// With "mw|nb" and a bankId, only browse is needed to finish the payment, and the post
		// carries bankid SBI.
		device = new Device().start(wallet("top@example.com", "9876522222", "debitWallet", "false", "paymentOption", "mw|nb", "bankId", "SBI"));
		device.browse();
		assertEquals("SBI", StubServers.lastPaymentPost().get("bankid"));
		assertEquals("0", status(device));
	}
}
