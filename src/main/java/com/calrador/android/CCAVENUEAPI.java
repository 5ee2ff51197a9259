/*
 * Builds a form-encoded post for the CCAVE gateway from the extras of the intent it is given, and
 * opens PGWebView, which posts that data to the gateway URL. An ordinary payment takes its order
 * id and return URL from the request handler's static fields. A wallet payment
 * (PaymentOptionsSelector.isWallet) instead uses the current time as order id and the return URL
 * carried in the intent. An MD5 checksum over merchant, order id, amount and return URL travels
 * with the fields.
 */
package com.calrador.android;

import android.app.Activity;
import android.content.Intent;

import java.util.Date;

/**
 * Payment through the CCAVE gateway, for bank codes starting with "CCAVE": posts the LABEL_CCAV_*
 * extras, signed with an MD5 checksum, in PGWebView. The order id and the return URL are chosen
 * as for the other gateway's netbanking post.
 */
public class CCAVENUEAPI {

	public void request(Intent intent, Activity activity) {
		// A wallet payment has no merchant order, so the current time in milliseconds becomes its
		// order id; any other payment uses the order id kept by the request handler.
		String orderId = PaymentOptionsSelector.isWallet ? String.valueOf(new Date().getTime()) : CalraDorRequestHandler.orderid;
		String returnUrl = PaymentOptionsSelector.isWallet ? intent.getStringExtra(Constants.LABEL_CCAV_RETURN_URL)
				: CalraDorRequestHandler.pgResponseUrl;
		String merchantId = intent.getStringExtra(Constants.LABEL_CCAV_MERCHANT);
		// Amount and order id are sanitized before the checksum is taken, so the hash covers
		// exactly the characters posted; ParamSanitizer drops anything but letters, digits, space
		// and @ . _ -, e.g. ORDER#12 becomes ORDER12.
		String amount = ParamSanitizer.sanitizeParam(intent.getStringExtra(Constants.LABEL_CCAV_AMOUNT));
		orderId = ParamSanitizer.sanitizeParam(orderId);
		// Fields are joined by | in this fixed order, so reordering them or changing any value
		// changes the hash that goes out.
		String checksum = Services.getMd5Hash(merchantId + "|" + orderId + "|" + amount + "|" + returnUrl);
		// Pay option "NonMoto" sends the bank code under the debit bank id label instead of the
		// bank id label; the value is the LABEL_CCAV_BANK_ID extra either way.
		String bankLabel = "NonMoto".equals(intent.getStringExtra(Constants.LABEL_CCAV_PAYOPTION)) ? Constants.LABEL_CCAV_DEBIT_BANK_ID
				: Constants.LABEL_CCAV_BANK_ID;

		// Only the return URL is URL-encoded, since its : / ? & would otherwise split the pairs;
		// purpose description, pay option and bank code go in unchanged.
		String postdata = Constants.LABEL_CCAV_MERCHANT + "=" + merchantId + "&"
				+ Constants.LABEL_CCAV_ORDERID + "=" + orderId + "&"
				+ Constants.LABEL_CCAV_AMOUNT + "=" + amount + "&"
				+ Constants.LABEL_CCAV_RETURN_URL + "=" + ParamSanitizer.SanitizeURLParam(returnUrl) + "&"
				+ Constants.LABEL_CCAV_CHECKSUM + "=" + checksum + "&"
				+ Constants.LABEL_CCAV_NAME + "=" + ParamSanitizer.sanitizeParam(intent.getStringExtra(Constants.LABEL_FNAME)) + "&"
				+ Constants.LABEL_CCAV_EMAIL + "=" + ParamSanitizer.sanitizeParam(intent.getStringExtra(Constants.LABEL_CCAV_EMAIL)) + "&"
				+ Constants.LABEL_CCAV_PHONE + "=" + ParamSanitizer.sanitizeParam(intent.getStringExtra(Constants.LABEL_CCAV_PHONE)) + "&"
				+ Constants.LABEL_CCAV_ADDRESS + "=" + ParamSanitizer.sanitizeParam(intent.getStringExtra(Constants.LABEL_CCAV_ADDRESS)) + "&"
				+ Constants.LABEL_CCAV_CITY + "=" + ParamSanitizer.sanitizeParam(intent.getStringExtra(Constants.LABEL_CCAV_CITY)) + "&"
				+ Constants.LABEL_CCAV_STATE + "=" + ParamSanitizer.sanitizeParam(intent.getStringExtra(Constants.LABEL_CCAV_STATE)) + "&"
				+ Constants.LABEL_CCAV_COUNTRY + "=" + ParamSanitizer.sanitizeParam(intent.getStringExtra(Constants.LABEL_CCAV_COUNTRY)) + "&"
				+ Constants.LABEL_CCAV_PINCODE + "=" + ParamSanitizer.sanitizeParam(intent.getStringExtra(Constants.LABEL_CCAV_PINCODE)) + "&"
				+ Constants.LABEL_CCAV_PURPOSE_DESC + "=" + ZaakpayCardPaymentFragment.purposeDescription + "&"
				+ Constants.LABEL_CCAV_PAYOPTION + "=" + intent.getStringExtra(Constants.LABEL_CCAV_PAYOPTION) + "&"
				+ bankLabel + "=" + intent.getStringExtra(Constants.LABEL_CCAV_BANK_ID);

		String url = intent.getStringExtra(Constants.LABEL_POST_URL);
		// Copying the incoming intent keeps every extra, so PGWebView and what it starts
		// afterwards still see the order data.
		Intent pgIntent = new Intent(intent);
		pgIntent.setClass(activity.getBaseContext(), PGWebView.class);
		// The mapping's post URL is used unless Utils.isNull reports it unset, in which case
		// CCAV_API_URL is used.
		pgIntent.putExtra(Constants.PG_URL_KEY, Utils.isNull(url) ? Constants.CCAV_API_URL : url);
		pgIntent.putExtra(Constants.PG_DATA_KEY, postdata);
		activity.startActivity(pgIntent);
	}
}
