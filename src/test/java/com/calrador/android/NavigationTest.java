/*
 * Drives the PaymentHostActivity drawer and the back-press cancel paths through Device. A drawer
 * row click swaps the fragment in the payment frame, which is read through
 * PaymentOptionsTest.frame. Back on the host returns to PaymentOptionsSelector, and back there
 * opens a confirmation whose positive button ends the payment with statuscode 43. The wallet case
 * also checks, through StubServers, that the order was cancelled on the server.
 */
package com.calrador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	/**
	 * Clicks the positive button of the newest dialog, which must be a showing AlertDialog, then
	 * lets Device run so the answer takes effect before the caller checks the result.
	 */
	static void yes(Device device) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.run();
	}

	@Test
	public void drawerOpensTheOptionsAndSavedCardsAndBackReturnsToTheOptions() throws Exception {
		Device device = new Device().start(Device.merchantIntent());
		LinearLayout buttons = (LinearLayout) device.await(PaymentOptionsSelector.class).findViewById(R.id.new_po_container);
		device.until(() -> buttons.getChildCount() > 0);
		// Index 1 is the second option button; with the default merchant intent, StartTest shows
		// that this button reads "Credit Card".
		buttons.getChildAt(1).performClick();
		PaymentHostActivity host = device.await(PaymentHostActivity.class);
		ListView list = (ListView) host.findViewById(R.id.drawer_list);
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			codes.add(((Utils.DrawerItem) list.getAdapter().getItem(i)).payOpt);
		}
		// The drawer order is fixed: "sc" (the saved-cards row) comes first, then cc, dc, nb and
		// mw.
		assertEquals(Arrays.asList("sc", "cc", "dc", "nb", "mw"), codes);

		// Position 3 in that order is "nb", so the netbanking fragment must replace the one shown.
		list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
		assertTrue(device.until(() -> PaymentOptionsTest.frame(host) instanceof NetbankingFragment));
		// Row 0 is the saved-cards row; its child 1 is the first card row, the same row
		// SavedCardsTest.drawerText reads.
		ViewGroup savedCards = (ViewGroup) list.getAdapter().getView(0, null, list);
		savedCards.getChildAt(1).performClick();
		assertTrue(device.until(() -> PaymentOptionsTest.frame(host) instanceof SavedCardsFragment));
		assertEquals(host, device.top());
		assertEquals("C1", ((SavedCardsFragment) PaymentOptionsTest.frame(host)).selectedCard.cardId);

		host.onBackPressed();
		// Back on the host returns to the options screen without ending the payment.
		assertTrue(device.await(PaymentOptionsSelector.class) != null && device.result == null);
		device.top().onBackPressed();
		yes(device);
		assertEquals("43", device.awaitResult().getStringExtra("statuscode"));
	}

	@Test
	public void backWithOneOptionAsksThenCancels() throws Exception {
		Device device = new Device().start(Device.merchantIntent("mid", "M1002", "sdksign", "s1002"));
		device.await(PaymentHostActivity.class).onBackPressed();
		yes(device);
		assertEquals("43", device.awaitResult().getStringExtra("statuscode"));
		assertEquals("User Cancelled Transaction", device.result.getStringExtra("statusmessage"));
	}

	@Test
	public void cancellingAWalletPaymentCancelsOnTheServerFirst() throws Exception {
		Device device = new Device().start(Device.merchantIntent("mid", "M1003", "sdksign", "s1003", "debitWallet", "true",
				"email", "rich@example.com", "cell", "9876500001", "orderid", "ORDW"));
		PaymentHostActivity host = device.await(PaymentHostActivity.class);
		// Back is pressed while OTPLogin is in the frame; the cancel of ORDW on the server is
		// checked after the 43 result.
		assertTrue(device.until(() -> PaymentOptionsTest.frame(host) instanceof OTPLogin));
		host.onBackPressed();
		yes(device);
		assertEquals("43", device.awaitResult().getStringExtra("statuscode"));
		assertEquals(Arrays.asList("ORDW"), StubServers.cancelledOrders());
	}
}
