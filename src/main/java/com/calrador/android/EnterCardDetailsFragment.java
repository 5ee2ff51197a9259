/*
 * Shows the card entry form, checks what the buyer typed, and on Pay hands the card to the payment
 * steps of ZaakpayCardPaymentFragment. isFormValid fills the inherited fields cardType, pan, cvv,
 * expiry_month and expiry_year only once every check passes, and GetChecksumNew runs after it, so
 * the check must come first. A Maestro number relaxes the expiry and CVV rules, and a note under
 * the number field is shown while the typed prefix matches Maestro.
 */
package com.calrador.android;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The card form: checks the card, then pays through the card payment fragment it extends (checksum, key,
 * gateway page).
 */
public class EnterCardDetailsFragment extends ZaakpayCardPaymentFragment {

	private View root;
	private String nameOnCard;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		if (savedInstanceState != null) {
			// A fragment restored by the system builds no view here; the form is only created on a
			// first start.
			return null;
		}
		root = inflater.inflate(R.layout.fragment_card_details, container, false);
		Utils.setPayMessage((TextView) root.findViewById(R.id.amount), CalraDorRequestHandler.amount, amount);

		ArrayAdapter<CharSequence> months = ArrayAdapter.createFromResource(_activity, R.array.months, android.R.layout.simple_spinner_item);
		months.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) root.findViewById(R.id.spinner_month)).setAdapter(months);
		// Position 0 is the "Year" prompt, followed by the current year and the next 29, so
		// position 1 is always this year, which the expiry check relies on.
		ArrayList<CharSequence> years = new ArrayList<CharSequence>();
		years.add("Year");
		int year = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = year; i < year + 30; i++) {
			years.add(String.valueOf(i));
		}
		ArrayAdapter<CharSequence> yearAdapter = new ArrayAdapter<CharSequence>(_activity, android.R.layout.simple_spinner_item, years);
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		((Spinner) root.findViewById(R.id.spinner_year)).setAdapter(yearAdapter);

		((EditText) root.findViewById(R.id.card_number)).addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Rechecked on each edit, so the note follows the prefix: 50 shows it, and 51
				// hides it again as a MasterCard prefix.
				boolean maestro = Constants.CARD_TYPE_MAESTRO.equals(CardUtils.detectType(s.toString()));
				root.findViewById(R.id.text_maestro_note).setVisibility(maestro ? View.VISIBLE : View.GONE);
			}
		});

		final CheckBox saveCard = (CheckBox) root.findViewById(R.id.check_save_card);
		saveCard.setChecked(CalraDorRequestHandler.saveCardByDefault);
		root.findViewById(R.id.btnPay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A failed check shows its own error; when offline the tap does nothing.
				if (isFormValid() && Network.isConnected(_activity)) {
					storeThisCard = saveCard.isChecked();
					// Cleared so that no saved card chosen earlier stays set when the typed card
					// is paid.
					selectedCard = null;
					new GetChecksumNew().execute();
				}
			}
		});
		return root;
	}

	@Override
	protected String getSaveCardName() {
		// The name as typed, stripped to ParamSanitizer's characters, e.g. "Card Holder's" becomes
		// "Card Holders".
		return ParamSanitizer.sanitizeParam(nameOnCard);
	}

	/**
	 * Keeps the card fields for openURL when the form is complete; otherwise marks the first
	 * wrong field. A maestro card may leave both month and year, and the CVV, empty.
	 */
	private boolean isFormValid() {
		EditText cardView = (EditText) root.findViewById(R.id.card_number);
		String number = cardView.getText().toString().trim();
		String type = CardUtils.detectType(number);
		boolean maestro = Constants.CARD_TYPE_MAESTRO.equals(type);
		if (number.length() == 0) {
			return showError(cardView, ERROR_ENTER_CARD_NUMBER);
		}
		// Accepts 13 to 19 characters with a valid Luhn sum; validateCardNumber takes digits only,
		// so a number typed with inner spaces, e.g. 4111 1111 1111 1111, is rejected.
		if (number.length() < 13 || number.length() > 19 || !CardUtils.validateCardNumber(number)) {
			return showError(cardView, ERROR_CARD_NUMBER);
		}

		Spinner monthSpinner = (Spinner) root.findViewById(R.id.spinner_month);
		Spinner yearSpinner = (Spinner) root.findViewById(R.id.spinner_year);
		int month = monthSpinner.getSelectedItemPosition();
		int yearPosition = yearSpinner.getSelectedItemPosition();
		EditText monthError = (EditText) root.findViewById(R.id.errorVMonth);
		// Expiry is skipped only when a Maestro card leaves both month and year unset; choosing
		// either one makes both required.
		if (!maestro || month != 0 || yearPosition != 0) {
			if (month == 0) {
				return showError(monthError, ERROR_EXP_MONTH);
			}
			if (yearPosition == 0) {
				return showError((EditText) root.findViewById(R.id.errorVYear), ERROR_EXP_YEAR);
			}
			// position 1 is the current year
			if (yearPosition == 1 && month < Calendar.getInstance().get(Calendar.MONTH) + 1) {
				// Calendar.MONTH counts from 0, hence the +1: in March (2, plus 1 is 3) month
				// position 2 of this year is rejected while position 3 passes.
				return showError(monthError, ERROR_EXP_MONTH);
			}
		}

		EditText cvvView = (EditText) root.findViewById(R.id.editText_cvv);
		String cvvText = cvvView.getText().toString().trim();
		// An empty CVV is allowed for Maestro only.
		if (cvvText.length() == 0 && !maestro) {
			return showError(cvvView, ERROR_ENTER_CVV);
		}
		// A CVV that is given must be 4 characters for Amex and 3 for every other type, Maestro
		// included.
		if (cvvText.length() != 0 && cvvText.length() != (Constants.CARD_TYPE_AMEX.equals(type) ? 4 : 3)) {
			return showError(cvvView, ERROR_CVV);
		}

		EditText nameView = (EditText) root.findViewById(R.id.name_on_card);
		if (nameView.getText().toString().trim().length() == 0) {
			return showError(nameView, "Enter Name");
		}

		// Stored only after every check passes, so a rejected form leaves the earlier values
		// untouched.
		cardType = type;
		pan = number;
		cvv = cvvText;
		expiry_month = month == 0 ? "" : monthSpinner.getSelectedItem().toString();
		// The year keeps its last two digits for the gateway; an unset month or year is sent as an
		// empty string.
		expiry_year = yearPosition == 0 ? "" : yearSpinner.getSelectedItem().toString().substring(2);
		nameOnCard = nameView.getText().toString().trim();
		return true;
	}

	/**
	 * Always returns false, so each check can return its result directly; the field shows the
	 * specific message and the toast a general one.
	 */
	private boolean showError(EditText view, String message) {
		view.setError(message);
		view.requestFocus();
		UIFunctions.showToast(_activity, ERROR_CARD_DETAILS);
		return false;
	}
}
