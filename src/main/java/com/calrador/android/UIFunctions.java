/*
 * Static helpers for messages to the buyer: two show a toast, short or long, in the given context,
 * and the third passes a title, message and button text to Services.displayAlertDialogWithParams.
 */
package com.calrador.android;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts and alert dialogs shown to the buyer.
 */
public class UIFunctions {

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	public static void showToastLong(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	public static void displayAlertDialogWithParams(Context context, String title, String message, String button) {
		Services.displayAlertDialogWithParams(context, title, message, button);
	}
}
