/*
 * Robolectric tests of GetUserDetailsActivity, the screen the SDK shows when the merchant's intent
 * has a bad or missing buyer detail. One test corrects the cell number until the payment options
 * open with it. The other test gets the missing-email error and then backs out, which sends a
 * cancel result to the merchant.
 */
package com.calrador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuyerDetailsTest {

	@Test
	public void buyerFixesAnInvalidCellAndGoesOnToTheOptions() throws Exception {
		// A five-digit cell sends the buyer to the details screen; the email from the intent is
		// shown there but cannot be edited.
		Device device = new Device().start(Device.merchantIntent("cell", "12345"));
		GetUserDetailsActivity details = device.await(GetUserDetailsActivity.class);
		EditText email = (EditText) details.findViewById(R.id.editEmail);
		EditText cell = (EditText) details.findViewById(R.id.editPhone);
		assertFalse(email.isEnabled());

		// 5876543210 has ten digits yet is still rejected, while 9876543211 below is accepted and
		// passed on both in the options intent and in CalraDorRequestHandler.cell.
		cell.setText("5876543210");
		details.findViewById(R.id.btnGetDetailsOk).performClick();
		assertEquals("Enter valid 10 digit number", cell.getError().toString());

		cell.setText("9876543211");
		details.findViewById(R.id.btnGetDetailsOk).performClick();
		PaymentOptionsSelector options = device.await(PaymentOptionsSelector.class);
		assertEquals("9876543211", options.getIntent().getStringExtra("cell"));
		assertEquals("9876543211", CalraDorRequestHandler.cell);
	}

	@Test
	public void aMissingEmailIsAskedForAndLeavingCancels() throws Exception {
		Device device = new Device().start(Device.merchantIntent("email", null));
		GetUserDetailsActivity details = device.await(GetUserDetailsActivity.class);
		EditText email = (EditText) details.findViewById(R.id.editEmail);
		details.findViewById(R.id.btnGetDetailsOk).performClick();
		assertEquals("Enter Valid Email Id", email.getError().toString());
		assertNull(((EditText) details.findViewById(R.id.editPhone)).getError());

		details.onBackPressed();
		assertEquals("43", device.awaitResult().getStringExtra("statuscode"));
		assertEquals("User Cancelled Transaction", device.result.getStringExtra("statusmessage"));
	}
}
