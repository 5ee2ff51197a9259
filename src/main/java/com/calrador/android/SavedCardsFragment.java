/*
 * Lists the buyer's saved cards as rows tagged with their card details. Tapping a row expands its
 * CVV field and collapses the row open before it; its Pay button checks the CVV and starts
 * GetChecksumNew with that card as selectedCard. Which stored list is shown depends on whether the
 * flow is a wallet payment. New card tells the attached activity through SavedCardFragmentListener
 * and then starts the host again with extra "cc".
 */
package com.calrador.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calrador.android.model.SavedCardResponse;

/**
 * The buyer's saved cards: a chosen card's row opens for its CVV, and the card is paid by its
 * cardId through the card payment fragment it extends.
 */
public class SavedCardsFragment extends ZaakpayCardPaymentFragment {

	public interface SavedCardFragmentListener {
		void onNewCardSelected();
	}

	/**
	 * Null when the host activity does not implement the interface; New card then only starts the
	 * new host.
	 */
	private SavedCardFragmentListener listener;
	private LinearLayout cardsContainer;
	/**
	 * The one row whose CVV area is expanded; null until a row is opened.
	 */
	private View openRow;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof SavedCardFragmentListener) {
			listener = (SavedCardFragmentListener) activity;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (savedInstanceState != null) {
			return null;
		}
		View root = inflater.inflate(R.layout.fragment_saved_cards, container, false);
		Utils.setPayMessage((TextView) root.findViewById(R.id.amount), CalraDorRequestHandler.amount, amount);
		// A wallet payment reads CardOrNetbanking's list, other payments PaymentOptionsSelector's;
		// a null list leaves the container empty.
		savedCards = PaymentOptionsSelector.isWallet ? CardOrNetbanking.storedCards : PaymentOptionsSelector.storedCards;
		cardsContainer = (LinearLayout) root.findViewById(R.id.saved_cards_container);
		for (int i = 0; savedCards != null && i < savedCards.length; i++) {
			SavedCardResponse.CardDetails card = savedCards[i];
			final View row = inflater.inflate(R.layout.row_saved_card, cardsContainer, false);
			TextView cardText = (TextView) row.findViewById(R.id.txt_saved_card);
			// Without a formatted number the first and last four digits frame a masked middle,
			// e.g. 4111-XXXX-XXXX-1111.
			cardText.setText(Utils.isNull(card.formattedCardNum) ? card.first4 + "-XXXX-XXXX-" + card.last4 : card.formattedCardNum);
			cardText.setCompoundDrawablesWithIntrinsicBounds(Utils.getCardIconResource(card.cardType), 0, 0, 0);
			cardText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openCvv(row);
				}
			});
			row.findViewById(R.id.btnSavedPay).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pay(row);
				}
			});
			// The tag is how pay and setSelectedCard get from a row back to its card.
			row.setTag(card);
			cardsContainer.addView(row);
		}
		root.findViewById(R.id.btnNewCard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(_activity.getIntent());
				intent.setClass(_activity, PaymentHostActivity.class);
				intent.putExtra("extraData", "cc");
				// the host finishes first, so that this start makes a new host with the card form
				if (listener != null) {
					listener.onNewCardSelected();
				}
				startActivity(intent);
			}
		});
		// a card chosen in the drawer before this view existed
		if (selectedCard != null) {
			setSelectedCard(selectedCard);
		}
		return root;
	}

	public void setSelectedCard(SavedCardResponse.CardDetails card) {
		selectedCard = card;
		// Before the view exists the container is null, so only selectedCard is kept and
		// onCreateView opens the row later; rows are matched by cardId, and card must not be null.
		for (int i = 0; cardsContainer != null && i < cardsContainer.getChildCount(); i++) {
			View row = cardsContainer.getChildAt(i);
			if (card.cardId.equals(((SavedCardResponse.CardDetails) row.getTag()).cardId)) {
				openCvv(row);
			}
		}
	}

	/**
	 * Opens the row's CVV entry and closes the one open before.
	 */
	private void openCvv(View row) {
		// Tapping the open row again does nothing, so it is not expanded twice.
		if (openRow == row) {
			return;
		}
		if (openRow != null) {
			animate(openRow, ExpantionAnimation.MODE_SHRINK);
		}
		openRow = row;
		animate(row, ExpantionAnimation.MODE_EXPAND);
		row.findViewById(R.id.edit_saved_cvv).requestFocus();
	}

	private void animate(View row, int mode) {
		View cvvLayout = row.findViewById(R.id.layout_saved_cvv);
		// UNSPECIFIED lets the hidden CVV layout report its full height, which is added on expand
		// and subtracted on shrink: a row of 60 with a CVV area of 48 goes to 108 and back to 60.
		cvvLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int height = row.getHeight();
		int delta = mode == ExpantionAnimation.MODE_EXPAND ? cvvLayout.getMeasuredHeight() : -cvvLayout.getMeasuredHeight();
		// Set visible in both modes, so the CVV area stays on screen while the row animates.
		cvvLayout.setVisibility(View.VISIBLE);
		row.startAnimation(new ExpantionAnimation((ViewGroup) row, cvvLayout, height, height + delta, mode));
	}

	private void pay(View row) {
		SavedCardResponse.CardDetails card = (SavedCardResponse.CardDetails) row.getTag();
		EditText cvvView = (EditText) row.findViewById(R.id.edit_saved_cvv);
		String cvvText = cvvView.getText().toString().trim();
		boolean maestro = Constants.CARD_TYPE_MAESTRO.equalsIgnoreCase(card.cardType);
		int cvvLength = Constants.CARD_TYPE_AMEX.equalsIgnoreCase(card.cardType) ? 4 : 3;
		// Passes only a Maestro card with no CVV, or a CVV of exactly 4 characters for Amex and 3
		// for others; type names are compared ignoring case here.
		if (!(maestro && cvvText.length() == 0) && cvvText.length() != cvvLength) {
			cvvView.setError(ERROR_CVV);
			cvvView.requestFocus();
			return;
		}
		if (Network.isConnected(_activity)) {
			selectedCard = card;
			cvv = cvvText;
			// A saved card is never offered for saving again.
			storeThisCard = false;
			new GetChecksumNew().execute();
		}
	}
}
