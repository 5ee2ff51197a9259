/*
 * Checks PGWebView's back-press handling and its mixed-content setting under Robolectric. A shadow
 * gives each WebView's settings the Android starting mode, so the assertions match a device. Each
 * test starts a netbanking payment with a merchant bankId and waits for PGWebView through Device.
 * It then either answers the quit dialog twice or reads the mode back through Device.webView.
 */
package com.calrador.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** PGWebView: quitting the gateway page, and the allowMixedContent setting. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GatewayPageTest.AndroidDefaults.class)
public class GatewayPageTest {

	/** Robolectric's settings start at MIXED_CONTENT_ALWAYS_ALLOW; Android's start at NEVER_ALLOW. */
	@Implements(WebView.class)
	public static class AndroidDefaults extends ShadowWebView {
		/**
		 * The flag lives on the shadow, so there is one per WebView. Only the first getSettings
		 * call resets the mode, so a later change such as allowMixedContent is not overwritten
		 * when the settings are read again.
		 */
		private boolean fresh = true;

		@Implementation
		@Override
		protected WebSettings getSettings() {
			WebSettings settings = super.getSettings();
			if (fresh) {
				fresh = false;
				settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
			}
			return settings;
		}
	}

	/**
	 * Presses back and returns the newest AlertDialog, failing unless its title is the
	 * quit-payment title; callers then click one of its buttons.
	 */
	private static AlertDialog back(PGWebView page) {
		page.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Constants.QUIT_PAYMENT_FLOW_TITLE, Shadows.shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void backAsksAndYesEndsThePayment() throws Exception {
		Device device = new Device();
		PGWebView page = device.start(Device.merchantIntent("paymentOption", "nb", "bankId", "SBI")).await(PGWebView.class);
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, Device.webView(page).getSettings().getMixedContentMode());

		// The negative button keeps the payment open: the page stays on top and no result is set.
		back(page).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		device.run();
		assertSame(page, device.top());
		assertNull(device.result);

		// Only the positive answer ends the payment, with statuscode 1 and "Payment Failed".
		back(page).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent result = device.awaitResult();
		assertEquals("1", result.getStringExtra("statuscode"));
		assertEquals("Payment Failed", result.getStringExtra("statusmessage"));
	}

	@Test
	public void allowMixedContentIsApplied() throws Exception {
		PGWebView page = new Device().start(Device.merchantIntent("paymentOption", "nb", "bankId", "SBI", "allowMixedContent", "true")).await(PGWebView.class);
		assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, Device.webView(page).getSettings().getMixedContentMode());
	}
}
