/*
 * Exercises saved cards from the "Saved Card" option, from the drawer's saved-cards row, and in
 * wallet mode, where the cards come from the wallet account. The helpers are shared with other
 * tests. tap finds an option button by its trimmed label, and savedCardRows waits for the
 * saved-card container on the top host. drawerCards and drawerText read the drawer's first row.
 * Payments finish with device.browse and are checked by the cardId that StubServers recorded.
 */
package com.calrador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class SavedCardsTest {

	/** The options screen's button, once the options and saved cards are loaded. */
	static void tap(Device device, String option) {
		LinearLayout buttons = (LinearLayout) device.await(PaymentOptionsSelector.class).findViewById(R.id.new_po_container);
		// Waits for at least one button so the loop sees the loaded list; a label that matches
		// nothing clicks nothing, and the caller's next wait fails.
		device.until(() -> buttons.getChildCount() > 0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			// trim removes the two-tab prefix, so the label compares equal to the option name.
			if (((Button) buttons.getChildAt(i)).getText().toString().trim().equals(option)) {
				buttons.getChildAt(i).performClick();
			}
		}
	}

	/** The drawer's "Saved Cards" row of the top screen: title, card rows, "Add new card". */
	static LinearLayout drawerCards(Device device) {
		ListView list = (ListView) device.top().findViewById(R.id.drawer_list);
		// Fails at once if drawer row 0 is not the saved-cards item.
		assertEquals("Saved Cards", ((Utils.DrawerItem) list.getAdapter().getItem(0)).itemName);
		return (LinearLayout) list.getAdapter().getView(0, null, list);
	}

	static LinearLayout savedCardRows(Device device) {
		// Waits for both conditions, since just after a tap the top activity can still be the
		// options screen.
		assertTrue(device.until(() -> device.top() instanceof PaymentHostActivity && device.top().findViewById(R.id.saved_cards_container) != null));
		return (LinearLayout) device.top().findViewById(R.id.saved_cards_container);
	}

	static String cardText(View row) {
		return ((TextView) row.findViewById(R.id.txt_saved_card)).getText().toString();
	}

	/** The text of the drawer's card row i (1 for the first card). */
	static String drawerText(LinearLayout drawer, int i) {
		// Child 0 is the title, so i = 1 is the first card; within each row the text is child 1.
		return ((TextView) ((LinearLayout) drawer.getChildAt(i)).getChildAt(1)).getText().toString();
	}

	@Test
	public void savedCardPaysByItsIdWithTheCvv() throws Exception {
		Device device = new Device().start(Device.merchantIntent());
		tap(device, "Saved Card");
		View row = savedCardRows(device).getChildAt(0);
		assertEquals("4111-XXXX-XXXX-1111", cardText(row));
		// Tapping the card text opens its CVV field before the CVV is typed.
		row.findViewById(R.id.txt_saved_card).performClick();
		((EditText) row.findViewById(R.id.edit_saved_cvv)).setText("123");
		row.findViewById(R.id.btnSavedPay).performClick();
		// The result only comes back after the gateway page is run by browse.
		device.browse();

		assertEquals("0", device.awaitResult().getStringExtra("statuscode"));
		assertEquals("C1", StubServers.lastPaymentPost().get("cardId"));
	}

	@Test
	public void drawerCardOpensForItsCvvAndNewCardGoesToTheForm() throws Exception {
		Device device = new Device().start(Device.merchantIntent());
		tap(device, "Credit Card");
		device.await(PaymentHostActivity.class);
		LinearLayout drawer = drawerCards(device);
		// Three children: the title, the one card C1, and "Add new card".
		assertEquals(3, drawer.getChildCount());
		assertEquals("4111-XXXX-XXXX-1111", drawerText(drawer, 1));
		assertEquals("Add new card", drawerText(drawer, 2));
		drawer.getChildAt(1).performClick();
		View row = savedCardRows(device).getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_saved_cvv).getVisibility());

		EditText cvv = (EditText) row.findViewById(R.id.edit_saved_cvv);
		// A two-digit CVV is rejected with ERROR_CVV, and the host stays on top.
		cvv.setText("12");
		row.findViewById(R.id.btnSavedPay).performClick();
		device.run();
		assertEquals(SavedCardsFragment.ERROR_CVV, cvv.getError());
		assertTrue(device.top() instanceof PaymentHostActivity);

		// The new-card button opens a second activity holding the card form, so the stack size
		// becomes 2.
		device.top().findViewById(R.id.btnNewCard).performClick();
		assertTrue(device.until(() -> device.stack.size() == 2
				&& ((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.payment_frame) instanceof EnterCardDetailsFragment));
	}

	@Test
	public void walletModeListsTheCardsOfTheWalletAccount() throws Exception {
		// the merchant's list gives nothing here: the cards come from the wallet's fetchCard
		Device device = new Device().start(Device.merchantIntent("paymentOption", "mw", "fetchSavedCardUrl", "https://localhost/merchant/none"));
		WalletTopUpTest.carryOn(device);
		LinearLayout rows = savedCardRows(device);
		// isWallet is static and is set by the wallet flow carried on past the top-up status
		// screen.
		assertTrue(PaymentOptionsSelector.isWallet);
		assertEquals(1, rows.getChildCount());
		assertEquals("4111-XXXX-XXXX-1111", cardText(rows.getChildAt(0)));
	}
}
