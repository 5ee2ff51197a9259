/*
 * Covers wallet login for the wallet-only merchant M1003 and supplies helpers that the other
 * wallet tests import. wallet builds the intent, screen waits for a fragment type in the payment
 * frame, and enterOtp and otpLogin type an OTP taken from StubServers. alert waits for a dialog
 * message, and pdu builds an incoming SMS. The tests cover a stored token skipping OTP, a new
 * buyer, a cell shared between accounts, wrong OTPs, SMS autofill, and bad settings that return
 * their codes.
 */
package com.calrador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class WalletLoginTest {

	/** The wallet-only merchant's intent: this buyer pays 10 from the wallet; then extras in pairs. */
	static Intent wallet(String email, String cell, String... extras) {
		// putExtra on an existing key replaces it, so the callers' pairs override paymentOption,
		// debitWallet and the rest.
		Intent intent = Device.merchantIntent("mid", "M1003", "sdksign", "s1003", "paymentOption", "mw", "debitWallet", "true",
				"email", email, "cell", cell);
		// Extras come in key-value pairs; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return intent;
	}

	/**
	 * Null unless the top activity is a host, so the until loops keep waiting instead of failing.
	 */
	static Fragment shown(Device device) {
		return device.top() instanceof PaymentHostActivity
				? ((FragmentActivity) device.top()).getSupportFragmentManager().findFragmentById(R.id.payment_frame) : null;
	}

	/** The view of the fragment of this type in the payment frame, once it is up. */
	static View screen(Device device, Class<? extends Fragment> type) {
		// Waits for the fragment's view as well, since callers call findViewById on the returned
		// view.
		assertTrue("waiting for " + type.getSimpleName(), device.until(() -> type.isInstance(shown(device)) && shown(device).getView() != null));
		return shown(device).getView();
	}

	static void click(Device device, View root, int id) {
		root.findViewById(id).performClick();
		// run lets work posted by the click finish before the caller reads state.
		device.run();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Types the OTP into the OTP screen and logs in. */
	static View enterOtp(Device device, String otp) {
		View root = screen(device, OTPLogin.class);
		((EditText) root.findViewById(R.id.otp)).setText(otp);
		click(device, root, R.id.LoginButton);
		return root;
	}

	/** Logs in with the OTP the stand-in sent to this cell. */
	static void otpLogin(Device device, String cell) {
		screen(device, OTPLogin.class);
		enterOtp(device, StubServers.lastOtp(cell));
	}

	/**
	 * Matches by prefix so the rest of the message can vary; String.valueOf turns a missing
	 * message into "null" instead of throwing.
	 */
	static boolean alert(Device device, String message) {
		return device.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(message));
	}

	/** A GSM SMS-DELIVER PDU from "12" with this text packed in the 7-bit default alphabet. */
	static byte[] pdu(String text) {
		// The last header byte is the text's length in characters, which is the number of 7-bit
		// units packed below.
		byte[] head = {0, 4, 2, (byte) 0x81, 0x21, 0, 0, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) text.length()};
		// n characters of 7 bits need ceil(7n/8) bytes: n = 8 gives (56+7)/8 = 7, and n = 3 gives
		// (21+7)/8 = 3.
		byte[] pdu = Arrays.copyOf(head, head.length + (text.length() * 7 + 7) / 8);
		for (int i = 0, bit = 0; i < text.length(); i++, bit += 7) {
			// Character i starts at bit 7i of the body. Its low bits go into byte bit/8, shifted
			// up by bit%8, and the narrowing to byte drops what overflows.
			pdu[head.length + bit / 8] |= text.charAt(i) << (bit % 8);
			// At offsets 0 and 1 all 7 bits fit. From 2 up the top bits spill over: at bit 14
			// (character 2), offset 6 keeps 2 bits and the other 5 go into byte 2 shifted down by
			// 2.
			if (bit % 8 > 1) {
				pdu[head.length + bit / 8 + 1] |= text.charAt(i) >> (8 - bit % 8);
			}
		}
		return pdu;
	}

	@Test
	public void otpLoginStoresTheTokenSoTheNextPaymentNeedsNoOtp() throws Exception {
		Device device = new Device().start(wallet("rich@example.com", "9876500001"));
		otpLogin(device, "9876500001");
		WalletDebitConfirmation first = device.await(WalletDebitConfirmation.class);
		assertEquals("Rs. 500", text(first, R.id.walletBalAmt));
		// Login must leave a non-empty MK_REQID in MK_SHARED_PREF.
		assertFalse(first.getSharedPreferences("MK_SHARED_PREF", 0).getString("MK_REQID", "").isEmpty());

		// A second start on the same Device opens a new confirmation screen, and no OTP is
		// recorded for the cell.
		device.start(wallet("rich@example.com", "9876500001"));
		assertTrue(device.until(() -> device.top() instanceof WalletDebitConfirmation && device.top() != first));
		assertNull(StubServers.lastOtp("9876500001"));
	}

	@Test
	public void newBuyerGetsAWalletAndIsWelcomedToTheTopUp() throws Exception {
		Device device = new Device().start(wallet("new@example.com", "9876511111"));
		WalletTopUpTest.carryOn(device);
		Intent topUp = device.await(CardOrNetbanking.class).getIntent();
		// These extras carry the texts shown on the top-up screen; the new wallet's balance starts
		// at 0.
		assertTrue(topUp.getStringExtra("userMsg").contains("We have created your Mobile Wallet"));
		assertTrue(topUp.getStringExtra("addMoneyMsg").startsWith("You need to add<font color=#01b7c2> <b>Rs. 10.0</b>"));
		assertEquals("0", StubServers.walletBalance("new@example.com"));
	}

	@Test
	public void anotherEmailWithTheCellOfAnAccountLogsIntoThatAccount() throws Exception {
		Device device = new Device().start(wallet("someone@example.com", "9876500004"));
		otpLogin(device, "9876500004");
		WalletDebitConfirmation confirm = device.await(WalletDebitConfirmation.class);
		assertEquals("Wallet: phone@example.com", text(confirm, R.id.walletUsr));
		assertEquals("Rs. 100", text(confirm, R.id.walletBalAmt));
	}

	@Test
	public void wrongOtpAsksAgainAndTheResentOtpIsReadFromTheSms() throws Exception {
		// The permission is granted before the payment starts, for the SMS step later in this
		// test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECEIVE_SMS");
		Device device = new Device().start(wallet("rich@example.com", "9876500001"));
		View root = screen(device, OTPLogin.class);
		String sent = StubServers.lastOtp("9876500001");
		Dialog waiting = ShadowDialog.getLatestDialog();
		((android.app.AlertDialog) waiting).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The extra leading "1" makes the OTP wrong; after the alert, the field is cleared.
		enterOtp(device, "1" + sent);
		assertTrue(alert(device, "Please enter correct OTP."));
		assertEquals("", text(root, R.id.otp));

		click(device, root, R.id.ResendOtpButton);
		// Resend must produce a different OTP before it is read.
		assertTrue(device.until(() -> !sent.equals(StubServers.lastOtp("9876500001"))));
		String resent = StubServers.lastOtp("9876500001");
		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", new Object[] {pdu("Your OTP is " + resent)});
		sms.putExtra("format", "3gpp");
		// The broadcast carries the resent OTP; the app fills it into the field and goes on to the
		// confirmation screen.
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		device.await(WalletDebitConfirmation.class);
		assertEquals(resent, text(root, R.id.otp));
		device.run();
		// Reaching confirmation does not end the payment, so no result is set.
		assertNull(device.result);
	}

	@Test
	public void sharedCellMovesToTheNewEmailOrKeepsThePreviousAccount() throws Exception {
		for (String keep : new String[] {null, "prev@example.com"}) {
			Device device = new Device().start(wallet("twin@example.com", "9876500005"));
			View root = screen(device, LoginCase3Handler.class);
			// The previous account's email is shown masked.
			assertEquals("pr**@example.com", text(root, R.id.edit_case3_email));
			click(device, root, R.id.btn_case3_sendOTP);
			assertTrue(device.until(() -> StubServers.lastOtp("9876500005") != null));
			((EditText) root.findViewById(R.id.edit_case3_otp)).setText(StubServers.lastOtp("9876500005"));
			click(device, root, R.id.btn_case3_continue);
			if (keep == null) {
				click(device, root, R.id.btn_case3_no);
			} else {
				click(device, root, R.id.btn_case3_yes);
				((EditText) root.findViewById(R.id.edit_case3_type_email)).setText(keep);
				click(device, root, R.id.btn_case3_login);
			}
			WalletDebitConfirmation confirm = device.await(WalletDebitConfirmation.class);
			assertEquals(keep == null ? "Wallet: twin@example.com" : "Wallet: prev@example.com", text(confirm, R.id.walletUsr));
			assertEquals(keep == null ? "Rs. 20" : "Rs. 50", text(confirm, R.id.walletBalAmt));
			assertEquals("9876500005", confirm.getIntent().getStringExtra("cell"));
			assertEquals(keep == null ? null : "50", StubServers.walletBalance("prev@example.com"));
		}
	}

	@Test
	public void emailAndCellOfTwoAccountsLetTheBuyerChooseOne() throws Exception {
		Device device = new Device().start(wallet("four@example.com", "9876500007"));
		View root = screen(device, LoginCase4Handler.class);
		assertEquals("four@example.com", text(root, R.id.txt_case4_email_1));
		assertEquals("9876500007", text(root, R.id.txt_case4_ph_2));
		click(device, root, R.id.rlayout_case4_2);
		click(device, root, R.id.btn_case4_continue);
		otpLogin(device, "9876500007");
		WalletDebitConfirmation confirm = device.await(WalletDebitConfirmation.class);
		assertEquals("Wallet: other@example.com", text(confirm, R.id.walletUsr));
		assertEquals("Rs. 200", text(confirm, R.id.walletBalAmt));
	}

	@Test
	public void declinedUpgradeAndAThirdWrongOtpReturnSixty() throws Exception {
		Device device = new Device().start(wallet("old@example.com", "9876500003"));
		otpLogin(device, "9876500003");
		assertTrue(alert(device, "Upgrading your "));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals("60", device.awaitResult().getStringExtra("statuscode"));

		device = new Device().start(wallet("rich@example.com", "9876500001"));
		// Two wrong OTPs each clear the field and allow another try; the third wrong OTP ends with
		// 60.
		for (int i = 0; i < 2; i++) {
			View root = enterOtp(device, "1234567");
			assertTrue(device.until(() -> text(root, R.id.otp).isEmpty()));
		}
		enterOtp(device, "1234567");
		assertEquals("60", device.awaitResult().getStringExtra("statuscode"));
	}

	@Test
	public void badSettingsAndARefusedChecksumComeBackWithTheirCodes() throws Exception {
		// Each row holds a key, a bad value and the expected code: sdksign s1001 gives 25, mode 5
		// gives 58, and the amount "ten" gives 1.
		String[][] cases = {{"sdksign", "s1001", "25"}, {"mode", "5", "58"}, {"amount", "ten", "1"}};
		for (String[] c : cases) {
			Device device = new Device().start(wallet("rich@example.com", "9876500001", c[0], c[1]));
			assertEquals(c[0], c[2], device.awaitResult().getStringExtra("statuscode"));
		}
		// An invalid redirecturl only shows an alert and sets no result.
		Device device = new Device().start(wallet("rich@example.com", "9876500001", "redirecturl", "Merchant"));
		assertTrue(alert(device, "Parameter redirecturl is invalid."));
		assertNull(device.result);
	}
}
