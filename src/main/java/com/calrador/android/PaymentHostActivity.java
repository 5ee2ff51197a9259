/*
 * Hosts one payment screen whose single frame is filled by a fragment chosen from the "extraData"
 * intent code each time the activity starts or receives a new intent. onCreate reads the intent
 * flags once. onStart picks the stored-card source from static state on PaymentOptionsSelector and
 * CardOrNetbanking, swaps the fragment and fills the saved-card list, and on the first start after
 * creation it preselects a card by index. The wallet path adds a headless WalletRequestHandler
 * fragment, and the wallet login callbacks then put login fragments into the frame that report
 * back to that handler. proceedToNext sets the static wallet flag before it launches the next
 * activity.
 */
package com.calrador.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.widget.Spinner;

import com.calrador.android.model.SavedCardResponse;

public class PaymentHostActivity extends FragmentActivity implements
		DebitCardFragment.DebitCardListener, SavedCardsFragment.SavedCardFragmentListener,
		WalletRequestHandler.WalletRequestHandlerListener {
	/**
	 * Set in onCreate and cleared by the first onStart, so the index-based card preselection runs
	 * once per creation rather than on every return to the foreground.
	 */
	private boolean isAfterCreate;

	private Spinner spinnerPayOption;
	private boolean singleOpt;

	private boolean fromCardOrNetBanking;
	private WalletRequestHandler walletReqHandler;

	/**
	 * Reassigned on every onStart from static fields; proceedWithSavedCard indexes into this
	 * array, so it must be assigned before that call.
	 */
	SavedCardResponse.CardDetails[] storedCards;
	
	private SavedCardsFragment savedCardFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When Utils reports a recreation, onCreate stops right after the superclass call, and
		// none of the layout, views or flags below are set up.
		if (Utils.isActivityRecreating(savedInstanceState, this)) {
			return;
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.payment_page);

		Utils.configHeaderAndFooter(this, "Payment Gateway");

		DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		isAfterCreate = true;

		spinnerPayOption = (Spinner) findViewById(R.id.payment_selector_spinner);

		// The flags arrive as string extras, so only the exact text "true" counts; a missing extra
		// gives null, which leaves the flag false.
		singleOpt = String.valueOf(true).equals(
				getIntent().getStringExtra("singleOpt"));

		fromCardOrNetBanking = String.valueOf(true).equals(
				getIntent().getStringExtra("CardOrNetbanking"));

	}

	/**
	 * Removes the headless wallet fragment before state is saved, so it is not restored from the
	 * saved state; setMWFragment adds a fresh one when the wallet option is chosen again.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		Utils.print("PaymentHostActivity.onSaveInstanceState()");
		FragmentTransaction beginTransaction = getSupportFragmentManager()
				.beginTransaction();
		Fragment walletFragment = getSupportFragmentManager()
				.findFragmentByTag("WalletRequestHandler");
		if (walletFragment != null) {
			beginTransaction.remove(walletFragment);
			beginTransaction.commit();
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		boolean singleOpt = this.singleOpt;

		boolean canShowSavedCard;
		if (PaymentOptionsSelector.isWallet) {
			canShowSavedCard = true;
			storedCards = CardOrNetbanking.storedCards;
			// In wallet mode saved cards always show, and single-option mode is forced on unless
			// the screen came from the card or net-banking screen. For example,
			// fromCardOrNetBanking false gives singleOpt true whatever the extra said.
			singleOpt = fromCardOrNetBanking ? singleOpt : true;
		} else {
			canShowSavedCard = PaymentOptionsSelector.canShowSavedCard;
			storedCards = PaymentOptionsSelector.storedCards;
		}

		setFragment(getIntent());
		Utils.populateSavedCards(this, canShowSavedCard, true, storedCards,
				singleOpt);

		View addCardView = findViewById(R.id.imageViewAddCard);
		addCardView.setVisibility(View.INVISIBLE);

		// Later card selections arrive through onNewIntent, which calls proceedWithSavedCard
		// directly.
		if (isAfterCreate) {
			proceedWithSavedCard(getIntent());
			isAfterCreate = false;
		}

	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		setFragment(intent);
		proceedWithSavedCard(intent);
	}

	private void proceedWithSavedCard(Intent intent) {
		try {
			// The default of -1 means no card was chosen. An index past the end of storedCards, or
			// a null array, throws, and the exception is caught below and only printed.
			int cardIndex = intent.getIntExtra("selected_card_index", -1);
			if (cardIndex >= 0 && savedCardFragment!=null) {
				savedCardFragment.setSelectedCard(storedCards[cardIndex]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setFragment(Intent intent) {
		String payOption = intent.getStringExtra("extraData");
		// The code is removed after reading, so a later onStart with the same intent reads null
		// and matches no option, which leaves the current fragment in place.
		intent.removeExtra("extraData");
		Utils.print("payOption  " + payOption);

		spinnerPayOption.setVisibility(View.GONE);
		((View) spinnerPayOption.getParent())
				.setVisibility(View.GONE);

		// Codes are compared without regard to case; an unknown or null code changes nothing.
		if ("sc".equalsIgnoreCase(payOption)) {
			setSavedFragment();
		}
		if ("cc".equalsIgnoreCase(payOption)) {
			setCCFragment();
		}
		if ("dc".equalsIgnoreCase(payOption)) {
			setDCFragment();
		}
		if ("nb".equalsIgnoreCase(payOption)) {
			setNBFragment();
		}
		if ("mw".equalsIgnoreCase(payOption)) {
			setMWFragment();
		}
	}

	private void setSavedFragment() {
		savedCardFragment = new SavedCardsFragment();
		savedCardFragment.setDataIntent(getIntent());

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.payment_frame, savedCardFragment);
		transaction.commit();

	}

	private void setCCFragment() {
		EnterCardDetailsFragment newFragment = new EnterCardDetailsFragment();
		newFragment.setDataIntent(getIntent());

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.payment_frame, newFragment);
		transaction.commit();

	}

	private void setDCFragment() {
		Fragment newFragment = new DebitCardFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.payment_frame, newFragment);
		transaction.commit();
	}

	private void setNBFragment() {
		Fragment newFragment = new NetbankingFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.payment_frame, newFragment);
		transaction.commit();
	}

	/**
	 * Removes any previous handler and adds a new one under the same tag in one transaction, and
	 * then empties the payment frame.
	 */
	private void setMWFragment() {

		FragmentTransaction beginTransaction = getSupportFragmentManager()
				.beginTransaction();
		Fragment walletFragment = getSupportFragmentManager()
				.findFragmentByTag("WalletRequestHandler");
		if (walletFragment != null) {
			beginTransaction.remove(walletFragment);
		}
		walletReqHandler = new WalletRequestHandler();
		beginTransaction.add(walletReqHandler, "WalletRequestHandler");
		beginTransaction.commit();

		// Commits run later, asynchronously, so this lookup returns whatever fragment the frame
		// holds at this moment.
		Fragment paymentFrag = getSupportFragmentManager().findFragmentById(
				R.id.payment_frame);

		Utils.print("setMWFragment  " + paymentFrag);

		if (paymentFrag != null) {
			FragmentTransaction trans = getSupportFragmentManager()
					.beginTransaction();
			trans.remove(paymentFrag).commit();
		}

	}

	@Override
	public void onDebitCardSelected(Intent data) {
		EnterCardDetailsFragment newFragment = new EnterCardDetailsFragment();
		newFragment.setDataIntent(data);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.payment_frame, newFragment);
		transaction.commit();

	}

	@Override
	public void onBackPressed() {
		Utils.backPressed(this);
	}

	@Override
	public void onNewCardSelected() {
		finish();
	}

	@Override
	public void otpLogin(Intent intent) {
		OTPLogin newFragment = new OTPLogin();
		// walletReqHandler is assigned only in setMWFragment, so these login callbacks depend on
		// the "mw" option having been set up first.
		newFragment.setListener(walletReqHandler);
		newFragment.setIntent(intent);

		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.payment_frame, newFragment);
		// commitAllowingStateLoss does not throw if it runs after the activity state has been
		// saved, unlike the plain commit used in the other login callbacks.
		transaction.commitAllowingStateLoss();
		
	}

	@Override
	public void case3Login(Intent intent) {
		LoginCase3Handler loginCase3Handler = new LoginCase3Handler();
		loginCase3Handler.setListener(walletReqHandler);
		loginCase3Handler.setIntent(intent);
		
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.payment_frame, loginCase3Handler);
		transaction.commit();
		
	}

	@Override
	public void case4Login(Intent intent) {
		LoginCase4Handler loginCase4Handler = new LoginCase4Handler();
		loginCase4Handler.setListener(walletReqHandler);
		loginCase4Handler.setIntent(intent);
		
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		transaction.replace(R.id.payment_frame, loginCase4Handler);
		transaction.commit();
		
	}
	
	@Override
	public void proceedToNext(Intent intent) {
		// Sets the static flag that onStart reads, so an activity that starts later takes the
		// wallet branch.
		PaymentOptionsSelector.isWallet = true;
		startActivity(intent);
		finish();
	}

}
