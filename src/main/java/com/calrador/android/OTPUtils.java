/*
 * Shows a progress dialog while an SMS receiver, registered when the returned request is built,
 * looks in each incoming SMS for the first standalone run of 4 to 8 digits. A match stops waiting
 * and passes the digits to onOtpReceived. Resend and Cancel also stop waiting before calling the
 * listener. If the flow ends some other way, onStop on the returned request is what unregisters
 * the receiver.
 */
package com.calrador.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Waits for the OTP SMS while the buyer is shown a waiting dialog, and hands the OTP on.
 */
public class OTPUtils {

	public interface OTPWaitingListener {
		void onResendOtp();

		void onEnterOtp();

		void onCancel();

		void onOtpReceived(String otp);
	}

	public interface OTPWatingRequest {
		/**
		 * Stops waiting: the SMS receiver is unregistered and the dialog closed.
		 */
		void onStop();
	}

	/**
	 * The \b on both sides stops a match inside a longer run, e.g. "OTP 482913 for 1234567890"
	 * yields 482913, and the ten-digit number never matches.
	 */
	private static final Pattern OTP_PATTERN = Pattern.compile("\\b(\\d{4,8})\\b");

	public static OTPWatingRequest showWaitingForOTP(String message, final Activity activity, boolean cancelable,
			final OTPWaitingListener listener) {
		final ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);

		final OTPWatingRequest request = new OTPWatingRequest() {
			// Guards onStop, so a second call, e.g. from the receiver and then a button, does not
			// unregister twice, which throws on Android.
			boolean stopped;

			BroadcastReceiver receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
						Matcher matcher = OTP_PATTERN.matcher(String.valueOf(sms.getMessageBody()));
						if (matcher.find()) {
							// Stopping first means the receiver is gone and the dialog closed
							// before the listener acts on the OTP; later SMS are ignored.
							onStop();
							listener.onOtpReceived(matcher.group(1));
							return;
						}
					}
				}
			};

			{
				IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
				// From API 33 registerReceiver takes an export flag; older versions only have the
				// two-argument form.
				if (Build.VERSION.SDK_INT >= 33) {
					activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
				} else {
					activity.registerReceiver(receiver, filter);
				}
			}

			@Override
			public void onStop() {
				if (stopped) {
					return;
				}
				stopped = true;
				activity.unregisterReceiver(receiver);
				// A dialog button press may already have dismissed it, so it is dismissed only
				// while still showing.
				if (dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		};

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Enter OTP", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				listener.onEnterOtp();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Resend", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				request.onStop();
				listener.onResendOtp();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				request.onStop();
				listener.onCancel();
			}
		});
		dialog.show();
		return request;
	}
}
