package com.calrador.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/**
 * Runs MerchantActivity on Robolectric, the Android host here, against the stand-in servers: it
 * starts each activity the SDK starts, and prints the text of the screen where the flow waits
 * for the buyer, or the status intent that comes back to the merchant.
 */
@RunWith(RobolectricTestRunner.class)
public class MerchantExample {

	@Test
	public void pay() throws Exception {
		StubServers.start();
		Activity screen = Robolectric.buildActivity(MerchantActivity.class).setup().get();
		// the flow waits for the buyer once no screen has been started for five seconds
		for (long quiet = System.currentTimeMillis() + 5000; System.currentTimeMillis() < quiet;) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null) {
				screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
				quiet = System.currentTimeMillis() + 5000;
				if (screen instanceof MerchantActivity) {
					return;
				}
			} else {
				Thread.sleep(50);
			}
		}
		System.out.println("The buyer is shown " + screen.getClass().getSimpleName() + ":");
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().trim().length() > 0) {
			System.out.println("  " + ((TextView) view).getText().toString().trim());
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
