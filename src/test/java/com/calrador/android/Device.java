/*
 * Keeps the activity stack as ActivityControllers, newest last. callers maps each activity started
 * for a result to the activity that was then on top, and stopped marks the activities that a newer
 * one covered. until drives a flow: it idles the main looper, then step either launches one
 * pending started intent or removes one finishing activity, and the condition is read only when
 * neither is left. launch stores an intent aimed at the merchant in result instead of starting it.
 */
package com.calrador.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;

import com.calrador.android.model.PaymentsMappingAPIResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.Browser;
import stubs.StubServers;

/**
 * Test helper that plays Android's part for the SDK: the activity stack (singleTop, CLEAR_TOP,
 * results for startActivityForResult) and the waits for background work; it also plays the
 * browser of PGWebView. A flow ends when an intent for the merchant's redirecturl is started.
 */
class Device {

	/**
	 * An intent for this class ends the flow, as an intent for redirecturl does.
	 */
	static final String MERCHANT = "com.calrador.android.example.MerchantActivity";

	final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final Map<Activity, Activity> callers = new HashMap<>();
	/**
	 * Covered activities that are already stopped, so they are not stopped twice and are restarted
	 * before they resume.
	 */
	private final java.util.Set<Activity> stopped = new java.util.HashSet<>();
	/**
	 * The intent sent to the merchant; it stays null until a flow ends.
	 */
	Intent result;

	/** Fresh servers and a fresh SDK process state. */
	Device() throws Exception {
		StubServers.start();
		StubServers.reset();
		// Static SDK state outlives a test, so the mappings, option flags and count, connection
		// check and stored cards are cleared before each flow.
		MyApp.setPaymentMapping(true, null, "");
		MyApp.setPaymentMapping(false, null, "");
		PaymentOptionsSelector.isWalletEnabled = PaymentOptionsSelector.isSCEnabled = PaymentOptionsSelector.isCCEnabled = false;
		PaymentOptionsSelector.isDCEnabled = PaymentOptionsSelector.isNBEnabled = PaymentOptionsSelector.canShowSavedCard = false;
		PaymentOptionsSelector.isWallet = false;
		PaymentOptionsSelector.paymentOptionsCount = 0;
		CalraDorRequestHandler.disableConnectionCheck = "";
		CardOrNetbanking.storedCards = null;
	}

	/** The merchant's intent: a buyer with valid details paying 10 by any option, then extras in pairs. */
	static Intent merchantIntent(String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CalraDorRequestHandler.class);
		intent.putExtra("email", "buyer@example.com");
		intent.putExtra("cell", "9876543210");
		intent.putExtra("amount", "10");
		intent.putExtra("orderid", "ORD1");
		intent.putExtra("debitWallet", "false");
		for (int i = 0; i < extras.length; i += 2) {
			// A null value drops a default extra, e.g. merchantIntent("email", null) leaves no
			// email in the intent.
			if (extras[i + 1] == null) {
				intent.removeExtra(extras[i]);
			} else {
				intent.putExtra(extras[i], extras[i + 1]);
			}
		}
		return intent;
	}

	Device start(Intent intent) {
		launch(intent);
		run();
		return this;
	}

	Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	<T extends Activity> T await(Class<T> type) {
		assertTrue("waiting for " + type.getSimpleName() + ", top is " + top(), until(() -> type.isInstance(top())));
		return type.cast(top());
	}

	Intent awaitResult() {
		assertTrue("waiting for the merchant's result, top is " + top(), until(() -> result != null));
		return result;
	}

	void run() {
		// The condition never holds, so this runs pending work for the full 300 ms.
		until(() -> false, 300);
	}

	boolean until(BooleanSupplier condition) {
		return until(condition, 20000);
	}

	/** Runs the main looper, the started activities and finishes until the condition holds. */
	boolean until(BooleanSupplier condition, long millis) {
		// A step that starts or removes an activity loops again at once, so the condition is read
		// only on a settled stack; at the deadline the condition gets one last read.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (step()) {
				continue;
			}
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		return condition.getAsBoolean();
	}

	private boolean step() {
		ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(stack.get(0).get()).getNextStartedActivityForResult();
		if (next != null) {
			Activity caller = top();
			Activity started = launch(next.intent);
			// A non-negative request code marks a startActivityForResult call, so the new activity
			// is linked to its caller, which gets the result later.
			if (started != null && next.requestCode >= 0) {
				callers.put(started, caller);
			}
			return true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity activity = stack.get(i).get();
			if (activity.isFinishing()) {
				remove(i);
				return true;
			}
		}
		return false;
	}

	private void remove(int index) {
		ActivityController<? extends Activity> controller = stack.remove(index);
		Activity activity = controller.get();
		// After the removal, the index equals the size only if the removed entry was the last one.
		boolean wasTop = index == stack.size();
		// An activity already stopped under a cover only needs destroying; any other is paused and
		// stopped first.
		if (!stopped.remove(activity)) {
			controller.pause().stop();
		}
		controller.destroy();
		Activity caller = callers.remove(activity);
		// The caller gets the finished activity's result code and data, unless the caller is
		// finishing too.
		if (caller != null && !caller.isFinishing()) {
			ShadowActivity shadow = shadowOf(activity);
			shadowOf(caller).receiveResult(activity.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		}
		// When the top activity left, the one now exposed is resumed, and it is restarted first if
		// it had been stopped.
		if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
			ActivityController<? extends Activity> exposed = stack.get(stack.size() - 1);
			(stopped.remove(exposed.get()) ? exposed.restart() : exposed).resume();
		}
	}

	private Activity launch(Intent intent) {
		String name = intent.getComponent().getClassName();
		// Intents for the merchant, named by MERCHANT or by either redirecturl, are never started;
		// they are kept as result.
		if (name.equals(MERCHANT) || name.equals(intent.getStringExtra("redirecturl")) || name.equals(CalraDorRequestHandler.redirecturl)) {
			result = intent;
			return null;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity existing = stack.get(i).get();
			// An existing instance is reused if it is on top with singleTop, or anywhere in the
			// stack under CLEAR_TOP; the activities above it are finished and removed, and it gets
			// the intent through onNewIntent.
			boolean singleTop = i == stack.size() - 1 && launchMode(existing) == ActivityInfo.LAUNCH_SINGLE_TOP;
			if (existing.getClass().getName().equals(name) && !existing.isFinishing()
					&& (singleTop || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
				while (stack.size() > i + 1) {
					stack.get(stack.size() - 1).get().finish();
					remove(stack.size() - 1);
				}
				stack.get(i).newIntent(intent);
				return existing;
			}
		}
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
			ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
			if (below != null) {
				below.pause();
			}
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
			stack.add(controller);
			// as on Android, an activity that finishes in onCreate is not started, and one that is
			// started covers and stops the one below
			if (!controller.create().get().isFinishing()) {
				controller.start().postCreate(null).resume().visible();
				if (below != null) {
					below.stop();
					stopped.add(below.get());
				}
			}
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int launchMode(Activity activity) {
		try {
			// Reads the launch mode from the manifest; any failure counts as the standard mode.
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode;
		} catch (Exception e) {
			return ActivityInfo.LAUNCH_MULTIPLE;
		}
	}

	/** Plays the browser: posts PGWebView's data to its URL and shows PGWebView the page reached. */
	String browse() throws java.io.IOException {
		PGWebView page = await(PGWebView.class);
		String url = page.getIntent().getStringExtra(Constants.PG_URL_KEY);
		// Browser.post returns the URL it finally reached, which is passed to PGWebView's
		// WebViewClient as a started page.
		String reached = Browser.post(url, page.getIntent().getStringExtra(Constants.PG_DATA_KEY));
		shadowOf(webView(page)).getWebViewClient().onPageStarted(webView(page), reached, null);
		run();
		return reached;
	}

	static WebView webView(Activity page) {
		return (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The device loses its network. */
	static void offline() {
		// With no active network info, the connectivity manager reports the device as offline.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static PaymentsMappingAPIResponse.PaymentsMapping mapping() {
		return MyApp.getPaymentMapping();
	}
}
