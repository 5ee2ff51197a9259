/*
 * Drives the card form of the payment screen through Device. cardForm waits until the Pay button
 * exists, and fill sets the five inputs. pay clears the field errors, clicks Pay and returns the
 * first error it finds. outcome plays the gateway page and reads the merchant's result. A form
 * error stops the flow before any gateway page opens.
 */
package com.calrador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** Credit card: the card form in PaymentHostActivity, checksum, key, encrypted post, gateway page, outcome. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

	/**
	 * pay scans these ids in order and returns the first error, so when several fields are bad the
	 * card number's error wins; the month and year errors sit on EditTexts of their own.
	 */
	private static final int[] FIELDS = {R.id.card_number, R.id.errorVMonth, R.id.errorVYear, R.id.editText_cvv, R.id.name_on_card};

	/** The card form of the payment screen that the intent lands on. */
	static View cardForm(Device device) {
		PaymentHostActivity host = device.await(PaymentHostActivity.class);
		device.until(() -> host.findViewById(R.id.btnPay) != null);
		return host.findViewById(R.id.payment_frame);
	}

	/** Fills the form; month and year are spinner positions (year 1 is this year). */
	static void fill(View form, String number, int month, int year, String cvv, String name) {
		((EditText) form.findViewById(R.id.card_number)).setText(number);
		((Spinner) form.findViewById(R.id.spinner_month)).setSelection(month);
		((Spinner) form.findViewById(R.id.spinner_year)).setSelection(year);
		((EditText) form.findViewById(R.id.editText_cvv)).setText(cvv);
		((EditText) form.findViewById(R.id.name_on_card)).setText(name);
	}

	/** Presses Pay; the error the form shows, or null. */
	static String pay(View form) {
		// Clearing first stops a message from the previous press being read as this press's error.
		for (int id : FIELDS) {
			((EditText) form.findViewById(id)).setError(null);
		}
		form.findViewById(R.id.btnPay).performClick();
		for (int id : FIELDS) {
			CharSequence error = ((EditText) form.findViewById(id)).getError();
			if (error != null) {
				return error.toString();
			}
		}
		return null;
	}

	static String outcome(Device device) throws Exception {
		device.browse();
		Intent result = device.awaitResult();
		// Joins the code and the message, e.g. "0 Payment Successful".
		return result.getStringExtra("statuscode") + " " + result.getStringExtra("statusmessage");
	}

	@Test
	public void goodCardPaysWithEncryptedFieldsAndIsSaved() throws Exception {
		Device device = new Device().start(Device.merchantIntent("paymentOption", "cc"));
		View form = cardForm(device);
		// With no saveCardByDefault extra, the save box starts checked.
		assertTrue(((CheckBox) form.findViewById(R.id.check_save_card)).isChecked());
		fill(form, "5555555555554444", 12, 5, "123", "Buyer One");
		assertNull(pay(form));

		assertEquals("0 Payment Successful", outcome(device));
		Map<String, String> post = StubServers.lastPaymentPost();
		// The intent's amount 10 is posted as "1000", and each encrypted field must be exactly 512
		// lowercase hex digits.
		assertEquals("1000", post.get("amount"));
		assertEquals("mastercard", post.get("card"));
		for (String field : new String[] {"encrypted_pan", "encrypted_expiry_month", "encrypted_expiry_year", "encryptedcvv"}) {
			assertTrue(field, post.get(field).matches("[0-9a-f]{512}"));
		}
		assertEquals("true", post.get("saveCard"));
		// saveCard "true" adds the card, so the buyer now has two saved cards.
		assertEquals(2, StubServers.savedCards("buyer@example.com"));
	}

	@Test
	public void declinedCardComesBackAsOne() throws Exception {
		Device device = new Device().start(Device.merchantIntent("paymentOption", "cc"));
		View form = cardForm(device);
		fill(form, "4000000000000002", 12, 5, "123", "Buyer One");
		assertNull(pay(form));
		assertEquals("1 Payment Failed", outcome(device));
	}

	@Test
	public void formErrorsThenMaestroWithoutExpiryPays() throws Exception {
		Device device = new Device().start(Device.merchantIntent("paymentOption", "cc", "saveCardByDefault", "false"));
		View form = cardForm(device);
		assertFalse(((CheckBox) form.findViewById(R.id.check_save_card)).isChecked());
		// Calendar.MONTH counts from 0, so it equals the spinner position of last month: in May it
		// is 4, which selects April, and with year position 1 (this year) that expiry has passed.
		int lastMonth = Calendar.getInstance().get(Calendar.MONTH); // 0 ("Month") in January
		// Each row holds a number, month, year, CVV, name and the expected error. The maestro
		// number 6759649826438453 is refused when it has a month but no year, yet it pays below
		// when it has neither.
		Object[][] cases = {
				{"", 5, 5, "123", "Buyer", "Enter card number"},
				{"4111111111111112", 5, 5, "123", "Buyer", "Invalid card number"},
				{"4111111111111111", 0, 5, "123", "Buyer", "Select month"},
				{"4111111111111111", 5, 0, "123", "Buyer", "Select year"},
				{"4111111111111111", lastMonth, 1, "123", "Buyer", "Select month"},
				{"4111111111111111", 5, 5, "", "Buyer", "Enter CVV"},
				{"4111111111111111", 5, 5, "1234", "Buyer", "Please enter valid CVV"},
				{"378282246310005", 5, 5, "123", "Buyer", "Please enter valid CVV"},
				{"6759649826438453", 5, 0, "", "Buyer", "Select year"},
				{"4111111111111111", 5, 5, "123", " ", "Enter Name"}};
		for (Object[] c : cases) {
			fill(form, (String) c[0], (Integer) c[1], (Integer) c[2], (String) c[3], (String) c[4]);
			assertEquals(c[0] + " " + c[1] + " " + c[2] + " " + c[3], c[5], pay(form));
		}
		// None of the bad presses may reach the gateway page, so the 300 ms wait must end false.
		assertFalse(device.until(() -> device.top() instanceof PGWebView, 300));

		fill(form, "6759649826438453", 0, 0, "", "Buyer");
		assertNull(pay(form));
		assertEquals("0 Payment Successful", outcome(device));
		assertEquals("maestro", StubServers.lastPaymentPost().get("card"));
		// With the box unchecked, no saveCard field is posted at all.
		assertNull(StubServers.lastPaymentPost().get("saveCard"));
	}

	@Test
	public void checksumFailureReturnsTheServersMessage() throws Exception {
		Device device = new Device().start(Device.merchantIntent("paymentOption", "cc", "orderid", ""));
		View form = cardForm(device);
		fill(form, "4111111111111111", 12, 5, "123", "Buyer One");
		assertNull(pay(form));
		Intent result = device.awaitResult();
		assertEquals("1", result.getStringExtra("statuscode"));
		assertEquals("Order id missing", result.getStringExtra("statusmessage"));
		// An empty orderid fails the checksum step: the server's message comes back with code 1,
		// and no payment post is made.
		assertNull(StubServers.lastPaymentPost());
	}
}
