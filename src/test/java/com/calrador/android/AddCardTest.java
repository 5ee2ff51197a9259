/*
 * Robolectric tests of the add card form, which opens from the drawer of the credit card screen.
 * openForm walks a Device from the merchant's intent to the form, add fills in the form and
 * submits it, and error reads the error text of one field. One test adds a new card and finds it
 * in the drawer and in the saved cards list. The other test walks through the form's errors, a
 * refused maestro card and a card that is already saved.
 */
package com.calrador.android;

import static com.calrador.android.SavedCardsTest.drawerCards;
import static com.calrador.android.SavedCardsTest.drawerText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class AddCardTest {

	/** The add card form, opened from the drawer of the credit card screen. */
	static AddCardActivity openForm(Device device) {
		device.start(Device.merchantIntent());
		SavedCardsTest.tap(device, "Credit Card");
		device.await(PaymentHostActivity.class);
		LinearLayout drawer = drawerCards(device);
		// The drawer's last child opens the form.
		drawer.getChildAt(drawer.getChildCount() - 1).performClick();
		AddCardActivity form = device.await(AddCardActivity.class);
		return form;
	}

	/** Fills the form (month and year as spinner positions, 0 = none) and taps Add Card. */
	static void add(AddCardActivity form, String number, int month, int year, String cvv, String name) {
		((EditText) form.findViewById(R.id.card_number)).setText(number);
		((Spinner) form.findViewById(R.id.spinner_month)).setSelection(month);
		((Spinner) form.findViewById(R.id.spinner_year)).setSelection(year);
		((EditText) form.findViewById(R.id.editText_cvv)).setText(cvv);
		((EditText) form.findViewById(R.id.name_on_card)).setText(name);
		form.findViewById(R.id.btnAddCard).performClick();
	}

	static CharSequence error(AddCardActivity form, int id) {
		return ((EditText) form.findViewById(id)).getError();
	}

	@Test
	public void addedCardJoinsTheDrawerAndTheSavedCards() throws Exception {
		Device device = new Device();
		AddCardActivity form = openForm(device);
		// After a good add, the flow goes back to PaymentHostActivity before the toast and the
		// lists are checked.
		add(form, "5555555555554444", 12, 2, "123", "Buyer");
		device.until(() -> device.top() instanceof PaymentHostActivity);

		assertEquals("Card added successfully", ShadowToast.getTextOfLatestToast());
		// The buyer now has two saved cards on the server, and the new card shows at drawer index
		// 2 with its middle digits masked.
		assertEquals(2, StubServers.savedCards("buyer@example.com"));
		LinearLayout drawer = drawerCards(device);
		assertEquals("5555-XXXX-XXXX-4444", drawerText(drawer, 2));
		// Tapping the new card opens the saved cards list, whose second row shows the CVV box.
		drawer.getChildAt(2).performClick();
		LinearLayout rows = SavedCardsTest.savedCardRows(device);
		assertEquals(2, rows.getChildCount());
		assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.layout_saved_cvv).getVisibility());
	}

	@Test
	public void formErrorsAKnownCardAndARefusedCard() throws Exception {
		Device device = new Device();
		AddCardActivity form = openForm(device);
		add(form, "", 12, 2, "123", "Buyer");
		// Each call resubmits the same form with one bad input; 4111111111111112 is one digit off
		// the accepted 4111111111111111.
		assertEquals(AddCardActivity.ERROR_ENTER_CARD_NUMBER, error(form, R.id.card_number));
		add(form, "4111111111111112", 12, 2, "123", "Buyer");
		assertEquals(AddCardActivity.ERROR_CARD_NUMBER, error(form, R.id.card_number));
		add(form, "4111111111111111", 0, 2, "123", "Buyer");
		assertEquals(AddCardActivity.ERROR_EXP_MONTH, error(form, R.id.errorVMonth));
		add(form, "4111111111111111", 12, 0, "123", "Buyer");
		assertEquals(AddCardActivity.ERROR_EXP_YEAR, error(form, R.id.errorVYear));
		add(form, "4111111111111111", 12, 2, "12", "Buyer");
		assertEquals(AddCardActivity.ERROR_CVV, error(form, R.id.editText_cvv));
		add(form, "4111111111111111", 12, 2, "123", "");
		assertEquals("Enter Name", error(form, R.id.name_on_card));
		// Once the work settles, the form is still on top, so no bad submission moved the flow on.
		device.run();
		assertSame(form, device.top());

		// a maestro card may leave the expiry out, but the gateway keeps only cards with one
		add(form, "6304000000000000", 0, 0, "", "Buyer");
		// The refusal comes back as a toast after the server replies, so the test waits for it.
		assertTrue(device.until(() -> "Invalid expiry year".equals(ShadowToast.getTextOfLatestToast())));
		assertSame(form, device.top());

		// the buyer's card C1 again: the gateway gives its id back and the list keeps it once
		add(form, "4111111111111111", 12, 2, "123", "Buyer");
		device.until(() -> device.top() instanceof PaymentHostActivity);
		assertEquals("Card added successfully", ShadowToast.getTextOfLatestToast());
		// The duplicate is checked in two places: PaymentOptionsSelector.storedCards and the
		// drawer's child count.
		assertEquals(1, PaymentOptionsSelector.storedCards.length);
		assertEquals(3, drawerCards(device).getChildCount());
	}
}
