/*
 * Opens a WebView that posts the prepared data to the gateway URL, then watches every page start
 * for a txnStatus query parameter. The first such URL, or the buyer confirming a quit with Back,
 * ends the activity and forwards a copy of its intent with status and message added. The finished
 * flag lets only one outcome through, since redirects and the Back dialog can both fire.
 */
package com.calrador.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The gateway page: posts PG_DATA_KEY to PG_URL_KEY and waits for the return page, whose URL
 * carries the outcome as txnStatus and paymentStatusMsg.
 */
public class PGWebView extends Activity {

	private boolean finished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When Utils.isActivityRecreating reports a restore, the post is not sent again.
		if (Utils.isActivityRecreating(savedInstanceState, this)) {
			return;
		}
		// Has to come before setContentView, as Android requires window features to be requested
		// before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebView webView = new WebView(this);
		setContentView(webView);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		if (CalraDorRequestHandler.allowMixedContent) {
			settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Read at page start, so the outcome comes from the return URL itself, e.g.
				// ...?txnStatus=SUCCESS&paymentStatusMsg=Done, before that page loads.
				String txnStatus = Uri.parse(url).getQueryParameter(Constants.TXN_STATUS);
				if (txnStatus != null) {
					onPaymentResult(txnStatus, Uri.parse(url).getQueryParameter(Constants.PAYMENT_STATUS_MSG));
				}
			}
		});
		// getBytes uses the platform charset, which is UTF-8 on Android.
		webView.postUrl(getIntent().getStringExtra(Constants.PG_URL_KEY), getIntent().getStringExtra(Constants.PG_DATA_KEY).getBytes());
	}

	/**
	 * Hands the outcome on once: to DirectPayActivity when it started the payment, else to
	 * PGResponseHandler.
	 */
	private void onPaymentResult(String txnStatus, String message) {
		if (finished) {
			return;
		}
		finished = true;
		Intent intent = new Intent(getIntent());
		// Without the SENDER_TO_WALLET extra the default 0 is compared; CLEAR_TOP returns to an
		// existing DirectPayActivity instead of stacking a new one.
		if (getIntent().getIntExtra(Constants.SENDER_TO_WALLET, 0) == DirectPayActivity.SENDER_DIRECT_PAY) {
			intent.setClass(getBaseContext(), DirectPayActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else {
			intent.setClass(getBaseContext(), PGResponseHandler.class);
		}
		intent.putExtra(Constants.TXN_STATUS, txnStatus);
		intent.putExtra(Constants.PAYMENT_STATUS_MSG, message);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(Constants.QUIT_PAYMENT_FLOW_TITLE);
		b.setMessage(Constants.QUIT_PAYMENT_FLOW_DESC);
		b.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling goes through the same path as a gateway result, so the finished guard
				// also blocks any later result from the page.
				onPaymentResult(Constants.FAILURE, "User Cancelled Transaction");
			}
		});
		b.setNegativeButton("NO", null);
		b.show();
	}
}
