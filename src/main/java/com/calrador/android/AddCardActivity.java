/*
 * Collects a card number, expiry, CVV and cardholder name and validates them as the user types and
 * again when the add button is pressed. A press with a valid form fetches an encryption key
 * through GetEncKeyTask, and onEncKey then starts AddCardTask. AddCardTask encrypts the card
 * fields with that key, sends them in a query URL, and parses the reply as a SavedCardResponse. On
 * response code "100" the returned card is added to the shared stored-card array, either
 * CardOrNetbanking's or PaymentOptionsSelector's, depending on the same flags that chose the
 * saved-card list shown in onCreate. The validators share the formValid counter, so the order of
 * calls matters.
 */
package com.calrador.android;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.calrador.android.model.SavedCardResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

public class AddCardActivity extends FragmentActivity implements View.OnTouchListener, View.OnClickListener, GetEncKeyTask.GetEncKeyTaskListener {

	/**
	 * Set by onEncKey and read on the background thread by AddCardTask to encrypt each field; null
	 * means the key fetch failed.
	 */
	public String encKey = null;
	private Spinner spinner_month;
	private Spinner spinner_year;
	private EditText editCVV;
	private String cardType;
	/**
	 * pan, expiry_month, expiry_year, cvv and nameOnCard are filled by the validators and only
	 * later read by AddCardTask.
	 */
	private String pan;
	private String expiry_month;
	private String expiry_year;
	private String cvv;
	private String nameOnCard;
	/**
	 * Counts validation errors; 0 means the checks run so far passed, and isFormDataValid and
	 * isValidCardNum reset it.
	 */
	private int formValid;
	private EditText card_part_view;
	private EditText errorViewMonth;
	private EditText errorViewYear;
	private ProgressDialog progressDialog;


	static final String ERROR_CARD_NUMBER = "Invalid card number";
	static final String ERROR_CARD_DETAILS = "Invalid card details. Please correct the errors.";
	static final String ERROR_EXP_MONTH = "Select month";
	static final String ERROR_EXP_YEAR = "Select year";
	static final String ERROR_CVV = "Please enter valid CVV";
	static final String ERROR_ENTER_CVV = "Enter CVV";
	static final String ERROR_ENTER_CARD_NUMBER = "Enter card number";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Utils.isActivityRecreating(savedInstanceState, this)) return;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_add_card);

		Utils.configHeaderAndFooter(this, "Add Card");
		errorViewMonth = (EditText) findViewById(R.id.errorVMonth);
		errorViewYear = (EditText) findViewById(R.id.errorVYear);
		spinner_month = (Spinner) findViewById(R.id.spinner_month);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
		this, R.array.months, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_month.setAdapter(adapter);
		// With y being the last two digits of the current year, the list is the "Year" placeholder
		// at position 0 followed by 30 entries, "20"+y through "20"+(y+29).
		int year = Calendar.getInstance().get(Calendar.YEAR) - 2000;
		ArrayList<CharSequence> year_array = new ArrayList<CharSequence>();
		year_array.add("Year");
		for (int i = year; i < year + 30; i++)
			year_array.add("20" + i);
		spinner_year = (Spinner) findViewById(R.id.spinner_year);
		
		ArrayAdapter<CharSequence> yearAdapter = new ArrayAdapter<CharSequence>(this,
		android.R.layout.simple_spinner_item, year_array);
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_year.setAdapter(yearAdapter);
		editCVV = (EditText) findViewById(R.id.editText_cvv);
		card_part_view = (EditText) findViewById(R.id.card_number);
		card_part_view.setBackgroundResource(R.drawable.cvv_text_bg);
		card_part_view.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// The type is detected again on every edit, so the CVV length limit follows it: 4
				// digits for amex, otherwise 3.
				cardType = CardUtils.detectType(s.toString());
				InputFilter.LengthFilter filter;
				if ("amex".equalsIgnoreCase(cardType)) filter = new InputFilter.LengthFilter(4);
				else filter = new InputFilter.LengthFilter(3);

				editCVV.setFilters(new InputFilter[]{filter});
				if ("maestro".equalsIgnoreCase(cardType)) findViewById(R.id.text_maestro_note).setVisibility(View.VISIBLE);
				else findViewById(R.id.text_maestro_note).setVisibility(View.GONE);

				// From 13 characters on (the minimum isValidCardNum accepts), a silent full check
				// picks the background; note that this check also resets formValid and updates
				// cardType and pan.
				if (s.toString().length() > 12) {
					if (isValidCardNum(true)) card_part_view.setBackgroundResource(R.drawable.edit_text_bg);
					else card_part_view.setBackgroundResource(R.drawable.cvv_text_bg);
				}
				else card_part_view.setBackgroundResource(R.drawable.cvv_text_bg);

				// The right-hand drawable shows the brand logo; an unknown type leaves only the
				// left card icon.
				if (cardType.compareTo("visa") == 0) card_part_view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card, 0, R.drawable.visa, 0);
				else if (cardType.compareTo("mastercard") == 0) card_part_view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card, 0,R.drawable.master, 0);
				else if (cardType.compareTo("diners") == 0) card_part_view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card, 0,R.drawable.diners, 0);
				else if (cardType.compareTo("discover") == 0) card_part_view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card, 0,R.drawable.discover, 0);
				else if (cardType.compareTo("maestro") == 0) card_part_view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card, 0,R.drawable.maestro, 0);
				else if (cardType.compareTo("amex") == 0) card_part_view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card, 0,R.drawable.amex, 0);
				else card_part_view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card, 0, 0, 0);
			}
		});
		
		editCVV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The silent check only changes the background, but a failure still raises
				// formValid.
				isValidCvv(true);
			}
		});

		// The spinners must be focusable in touch mode so that onTouch can move focus to them with
		// requestFocusFromTouch.
		spinner_year.setFocusableInTouchMode(true);
		spinner_month.setFocusableInTouchMode(true);

		spinner_year.setOnTouchListener(this);
		spinner_month.setOnTouchListener(this);

		findViewById(R.id.card_number).setOnTouchListener(this);
		editCVV.setOnTouchListener(this);
		findViewById(R.id.name_on_card).setOnTouchListener(this);

		findViewById(R.id.btnAddCard).setOnClickListener(this);
		
		// show saved cards
		if(PaymentOptionsSelector.isWallet){
			// In the wallet flow the saved cards are always listed; otherwise
			// PaymentOptionsSelector decides. onPostExecute writes back to the same arrays.
			Utils.populateSavedCards(this, true,false,CardOrNetbanking.storedCards,false);
		}
		else
		{
			Utils.populateSavedCards(this, PaymentOptionsSelector.canShowSavedCard,false,PaymentOptionsSelector.storedCards,false);
		}
		
	}
	// clears spinner selection and expiry errors, then focuses the touched spinner
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		spinner_year.setSelected(false);
		spinner_month.setSelected(false);
		if(errorViewMonth!=null)
		errorViewMonth.setError(null);
		if(errorViewYear!=null)
		errorViewYear.setError(null);
		if (v.getId() == R.id.spinner_month) {
				Utils.hideKeyBoard(v);
				spinner_month.setSelected(true);
				spinner_month.requestFocusFromTouch();
		} else if (v.getId() == R.id.spinner_year) {
				Utils.hideKeyBoard(v);
				spinner_year.requestFocusFromTouch();
				spinner_year.setSelected(true);
		}
		// Returning false leaves the touch unconsumed, so spinners still open and text fields
		// still get the cursor.
		return false;
	}

	@Override
	public void onClick(View v) {
		// The result comes back through formValid, not a return value; any error stops here.
		isFormDataValid();
		
		if (formValid != 0) {
			return;
		}

		// When offline the click does nothing further.
		if (Network.isConnected(this)) {
			GetEncKeyTask encKeyTask = new GetEncKeyTask(this, this);
			encKeyTask.execute();
		}
	}
	
	// Function to check whether all the input form fields have the correct information
	private void isFormDataValid() {
		formValid = 0;
		if (!isValidCardNum(false)) {
			return;
		}

		boolean isMaestro = "maestro".equalsIgnoreCase(cardType);
		String exp_month, exp_year;

		Spinner expiry_month_spinner = (Spinner) findViewById(R.id.spinner_month);
		exp_month = expiry_month_spinner.getSelectedItem().toString();
		exp_year = ((Spinner) findViewById(R.id.spinner_year)).getSelectedItem().toString();
		// For maestro the expiry is optional: both placeholders pass, but choosing only one of
		// month or year is an error.
		if (isMaestro) {
			if ((exp_month.compareTo("Month") == 0)
					&& (exp_year.compareTo("Year") != 0)) {
				errorViewMonth.setError(ERROR_EXP_MONTH);
				errorViewMonth.requestFocus();
				formValid++;
				return;
			} else if ((exp_month.compareTo("Month") != 0)
					&& (exp_year.compareTo("Year") == 0)) {
				errorViewYear.setError(ERROR_EXP_YEAR);
				errorViewYear.requestFocus();
				formValid++;
				return;
			}

			int monthNow = Calendar.getInstance().get(Calendar.MONTH) + 1;
			int yearNow = Calendar.getInstance().get(Calendar.YEAR) - 2000;
			// The spinner position serves as the month number, so the months array needs its
			// placeholder at position 0. In month 5, choosing position 4 with the current year
			// fails; both placeholders pass, because "Year" never equals the current year's
			// string.
			int selectedMonth = expiry_month_spinner.getSelectedItemPosition();
			if ((selectedMonth < monthNow)
					&& (exp_year.compareTo("20" + yearNow) == 0)) {
				errorViewMonth.setError(ERROR_EXP_MONTH);
				errorViewMonth.requestFocus();
				formValid++;
				return;
			}

			// A maestro card with no expiry is sent with empty month and year strings.
			if (exp_month.compareTo("Month") == 0
					&& exp_year.compareTo("Year") == 0) {
				exp_month = "";
				exp_year = "";
			}
		} else // Card other than Maestro
		{
			if (exp_month.compareTo("Month") == 0) {
				errorViewMonth.setError(ERROR_EXP_MONTH);
				errorViewMonth.requestFocus();
				formValid++;
				return;
			} else if (exp_year.compareTo("Year") == 0) {
				errorViewYear.setError(ERROR_EXP_YEAR);
				errorViewYear.requestFocus();
				formValid++;
				return;
			}
			int monthNow = Calendar.getInstance().get(Calendar.MONTH) + 1;
			int yearNow = Calendar.getInstance().get(Calendar.YEAR) - 2000;
			
			int selectedMonth = expiry_month_spinner.getSelectedItemPosition();
			if ((selectedMonth < monthNow)
					&& (exp_year.compareTo("20" + yearNow) == 0)) {
				errorViewMonth.setError(ERROR_EXP_MONTH);
				errorViewMonth.requestFocus();
				formValid++;
				return;
			}
		}

		if (formValid != 0) {
			UIFunctions.showToast(this, ERROR_CARD_DETAILS);
			return;
		}

		expiry_month = exp_month;
		// "2031" becomes "31"; an empty maestro year stays empty.
		if (exp_year!=null && exp_year.length() == 4)exp_year = exp_year.substring(2);
		expiry_year = exp_year;

		// cvv
		if (!isValidCvv(false)) return;

		// nameOnCard
		EditText etNameOnCard = (EditText) findViewById(R.id.name_on_card);
		// This local shadows the field, which is assigned only when the name is non-empty.
		String nameOnCard = etNameOnCard.getText().toString();
		if (nameOnCard.length() == 0) {
			etNameOnCard.requestFocus();
			etNameOnCard.setError("Enter Name");
			formValid++;
			return;
		} else // Name of card holder is valid 
		{
			this.nameOnCard = nameOnCard;
		}
	}
	
	/**
	 * Empty input is accepted only for maestro and stores an empty cvv. Otherwise at least 3
	 * digits are needed, and exactly 4 for amex: "123" fails for amex and "12" fails for any type.
	 * A failure raises formValid but never resets it.
	 */
	private boolean isValidCvv(boolean isSilent) {
		boolean isMaestro = "maestro".equalsIgnoreCase(cardType);

		EditText cvv_view = (EditText) findViewById(R.id.editText_cvv);
		String cvv = cvv_view.getText().toString();

		cvv_view.setBackgroundResource(R.drawable.edit_text_bg);
		if (cvv.length() == 0) {
			if (!isMaestro) {
				if (!isSilent) {
					cvv_view.setError(ERROR_ENTER_CVV);
					cvv_view.requestFocus();
				}
				cvv_view.setBackgroundResource(R.drawable.cvv_text_bg);
				formValid++;
				return false;
			}
		} else if ((cvv.length() < 3)
				|| ("amex".equalsIgnoreCase(cardType) && cvv.length() != 4)) {
			if (!isSilent) {
				cvv_view.setError(ERROR_CVV);
				cvv_view.requestFocus();
			}
			cvv_view.setBackgroundResource(R.drawable.cvv_text_bg);
			formValid++;
			return false;
		}

		this.cvv = cvv;
		return true;
	}

	// Validates the card number entered by the user
	private boolean isValidCardNum(boolean isSilent) {
		// Reset here as well, so any errors counted before this call are dropped.
		formValid = 0;
		EditText card_part_view = (EditText) findViewById(R.id.card_number);
		String card_part = card_part_view.getText().toString();
		if ((!Utils.isNull(card_part)) && card_part.trim().length() != 0) {
			// A length of 13 to 19 characters is required before the number check; 12 digits fail
			// without calling validateCardNumber.
			if ((card_part.length() >= 13) && (card_part.length() <= 19)) {
				cardType = CardUtils.detectType(card_part);
				pan = card_part;
				boolean validation = CardUtils.validateCardNumber(pan);
				if (formValid == 0 && validation) {
					return true;
				} else {
					if (!isSilent) card_part_view.setError(ERROR_CARD_NUMBER);
					
					formValid++;
					return false;
				}
			} else {
				if (!isSilent) card_part_view.setError(ERROR_CARD_NUMBER);
				formValid++;
				return false;
			}
		} else {
			if (!isSilent) {
				card_part_view.setError(ERROR_ENTER_CARD_NUMBER);
				card_part_view.requestFocus();
			}
			formValid++;
			return false;
		}
	}

	/**
	 * Null passes through as null; a failure to encode is rethrown as IllegalStateException.
	 */
	private static String encodeParam(String value) {
		if (value == null) return null;
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onEncKey(String response) {
		encKey = response;
		if (response == null) {
			UIFunctions.showToast(getApplicationContext(),
			"Connection Error!");
		} else {
			if (Network.isConnected(this)) {
				AddCardTask task = new AddCardTask();
				task.execute();
			}
		}
	}
	
	class AddCardTask extends AsyncTask<Void, Void, String> {
		private static final String BASE_URL = "https://api.zaakpay.com/addCard?";
		private String userAgent;

		@Override
		protected void onPreExecute() {
			// The WebView is created only to read the default user agent, which is passed to the
			// request; it must be built on the UI thread, so this happens in onPreExecute.
			WebView webView = new WebView(AddCardActivity.this);
			WebSettings webSettings = webView.getSettings();
			userAgent = webSettings.getUserAgentString();
			
			progressDialog = ProgressDialog.show(AddCardActivity.this, "", "Processing...",true);
		}

		@Override
		protected String doInBackground(Void... params) {
			// Each of the four card fields is encrypted separately with the fetched key.
			String pan = CardUtils.encryptField(AddCardActivity.this.pan, encKey);
			String expiry_month = CardUtils.encryptField(AddCardActivity.this.expiry_month, encKey);
			String expiry_year = CardUtils.encryptField(AddCardActivity.this.expiry_year, encKey);
			String cvv = CardUtils.encryptField(AddCardActivity.this.cvv, encKey);

			// Mode, merchant id and email come from static state in other handlers; email and name
			// are URL-encoded, and the encrypted values are appended as encryptField returns them.
			String query = BASE_URL;
			query += "mode=" + CalraDorRequestHandler.mode;
			query += "&merchantIdentifier=" + PaymentOptionsDecoder.getZaakpayMerchantIdForAmount(WalletRequestHandler.amount);
			query += "&buyerEmail=" + encodeParam(CalraDorRequestHandler.email);
			query += "&encryptedcvv=" + cvv;
			query += "&encrypted_expiry_month=" + expiry_month;
			query += "&encrypted_expiry_year=" + expiry_year;
			query += "&encrypted_pan=" + pan;
			query += "&nameoncard=" + encodeParam(nameOnCard);
			return Network.getResponseFromQuery(AddCardActivity.this, query, userAgent);
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (progressDialog!=null && progressDialog.isShowing())progressDialog.dismiss();
			// When the response fails Network's validation, processing stops; the progress dialog
			// was already dismissed above.
			if (!Network.validateNetworkResponse(AddCardActivity.this, result, true)) {
				return;
			}
			Gson gson = new Gson();
			SavedCardResponse cardResponse = gson.fromJson(result, SavedCardResponse.class);
			// "100" is the success code, and only cards[0] of the reply is used.
			if ("100".equalsIgnoreCase(cardResponse.responseCode)){
				SavedCardResponse.CardDetails[] cardDetails = new SavedCardResponse.CardDetails[1]; // only the first returned card is used
				cardDetails[0]= cardResponse.cards[0];
				
				SavedCardResponse.CardDetails[] storedCards = null;
				
				if (PaymentOptionsSelector.isWallet) storedCards = CardOrNetbanking.storedCards;
				else if (PaymentOptionsSelector.canShowSavedCard) storedCards = PaymentOptionsSelector.storedCards;
				
				SavedCardResponse.CardDetails[] newStoredCards = null;
				if(storedCards!=null){
					// Duplicates are matched by cardId, ignoring case, and leave the array
					// unchanged. Otherwise a copy one element longer is made with the new card
					// last: two stored cards and a new id give three.
					boolean isDuplicate = false;
					for(int i=0; i<storedCards.length; i++)
						if(storedCards[i].cardId.equalsIgnoreCase(cardDetails[0].cardId)) {
							isDuplicate = true;
							break;
						}
					if(!isDuplicate){
						newStoredCards = new SavedCardResponse.CardDetails[storedCards.length + 1];
						for(int i=0; i<storedCards.length; i++)
							newStoredCards[i] = storedCards[i];
						newStoredCards[newStoredCards.length - 1] = cardDetails[0];
					} else {
						newStoredCards = storedCards;
					}
				} else {
					// With no stored array yet, the new card alone forms it.
					newStoredCards = new SavedCardResponse.CardDetails[1];
					newStoredCards[0] = cardDetails[0];
				}
				// The result goes back to the static it was read from; when neither flag is set,
				// nothing is stored.
				if (PaymentOptionsSelector.isWallet) CardOrNetbanking.storedCards = newStoredCards;
				else if (PaymentOptionsSelector.canShowSavedCard) PaymentOptionsSelector.storedCards = newStoredCards;
				 			
				AddCardActivity.this.finish();
			}
			// The server's description is toasted whether or not the card was added.
			UIFunctions.showToastLong(getBaseContext(), cardResponse.responseDescription);
		}
	}
}
