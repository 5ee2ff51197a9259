/*
 * Reads the order, merchant, amount, mode, phone and email extras from the launching intent and
 * forwards them, with buyer details, to CardOrNetbanking. The return URL is built from the server
 * URL for the given mode plus sanitized query parameters. The buyer's first name is taken from the
 * email's local part. An email without "@" or an empty amount opens a dialog whose OK button
 * closes the screen. Any exception during setup ends in a "something went wrong" toast.
 */
package com.calrador.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

public class AddBalance extends Activity {
	private static final String TAG = "AddBalance";
	EditText amountField;
	
	/**
	 * The last name and the address fields keep these fixed values and are sent as they are; the
	 * phone default is replaced only when a "cell" extra is present.
	 */
	private String buyerFirstName, buyerLastName = " ",
				buyerPhoneNumber = "9000000000",
				buyerEmail,
				buyerPincode = "110075", buyerCity = "Delhi",
				buyerState = "Delhi", buyerCountry = "India",buyerAddress = "Delhi",
				amount, merchantName;
				private String ipAddr = "127.0.0.1";
				final int statusIndex = 0;
				final int balanceIndex = 1;
				final int messageIndex = 2;
				final int versionIndex = 3; 
	String returnUrl="";
	ProgressDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// When Utils reports a recreation from saved state, all setup is skipped, including the
		// forward to CardOrNetbanking.
		if (Utils.isActivityRecreating(savedInstanceState, this)) return;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try{
		Intent intent = getIntent();
		String merchantOrderid = intent.getStringExtra("orderid");
		String mid = intent.getStringExtra("mid");
		// A missing "pgAmount" extra throws here, and the outer catch turns that into the toast.
		amount=intent.getStringExtra("pgAmount").trim();
		merchantName=intent.getStringExtra("merchantname");
		
		final String ip = CardUtils.getLocalIpAddress();
		if (ip != null)ipAddr = ip;	
				
		String cellNumber = intent.getStringExtra("cell");
		if(cellNumber!=null)buyerPhoneNumber = cellNumber;
		buyerEmail = intent.getStringExtra("email");
		returnUrl = Constants.getServerUrl(intent.getStringExtra("mode")) + "mobilePaymentResponse.do";
		// The result has the form server +
		// "mobilePaymentResponse.do?userId=<email>&param1=<mid>&param2=<orderid>&param3=<amount>&version=4",
		// with only the email and order id passed through ParamSanitizer.
		returnUrl=returnUrl+"?userId="+ParamSanitizer.SanitizeURLParam(buyerEmail)+"&param1="+mid+"&param2="+ParamSanitizer.SanitizeURLParam(merchantOrderid)+"&param3="+amount+"&version=4";
		// For "abc@xyz" the first name is "abc"; a null email throws and reaches the outer catch.
		if (buyerEmail.contains("@")) {
			buyerFirstName = buyerEmail.substring(0, buyerEmail.indexOf("@"));
		} else {
			showMessage("Invalid email!", "Please enter valid email id.");
			return;
		}
	
			if (amount.length()<1) {
				showMessage("Sorry!", "Please enter a valid amount." );
			}
			else{
				double amount_val = 0;
				try{
					amount_val=Double.parseDouble(amount);
				}catch(Exception e){
					amount_val=0;
				}
					try{
				// Copying the incoming intent keeps every original extra, and the buyer fields are
				// added on top; finish() afterwards takes this screen off the back stack.
				Intent cardOrNetbankingIntent = new Intent(getIntent());
				cardOrNetbankingIntent.setClass(getBaseContext(), CardOrNetbanking.class);		
				cardOrNetbankingIntent.putExtra("pgAmount", amount);
				cardOrNetbankingIntent.putExtra("buyerFirstName",
						buyerFirstName);
				cardOrNetbankingIntent.putExtra("buyerLastName",
						buyerLastName);
				cardOrNetbankingIntent.putExtra("buyerEmail", buyerEmail);
				cardOrNetbankingIntent.putExtra("buyerPhoneNumber",
						buyerPhoneNumber);
				cardOrNetbankingIntent.putExtra("buyerAddress", buyerAddress);
				cardOrNetbankingIntent.putExtra("buyerCity", buyerCity);
				cardOrNetbankingIntent.putExtra("buyerState", buyerState);
				cardOrNetbankingIntent.putExtra("buyerCountry", buyerCountry);
				cardOrNetbankingIntent.putExtra("buyerPincode", buyerPincode);
				cardOrNetbankingIntent.putExtra("Mobikwik", merchantName);
				
				cardOrNetbankingIntent.putExtra("merchantIpAddress", ipAddr);
				cardOrNetbankingIntent.putExtra("returnUrl", returnUrl);
				cardOrNetbankingIntent.putExtra(Constants.SENDER_TO_WALLET, getIntent().getIntExtra(Constants.SENDER_TO_WALLET,0));
				startActivity(cardOrNetbankingIntent);
				finish();}catch(Exception e){ UIFunctions.showToast(getApplicationContext(),
						"something went wrong");
					if (dialog != null)dialog.dismiss();
					e.printStackTrace();}
				
			
		
	}
		
	
	}catch(Exception e){
		Toast.makeText(AddBalance.this, "something went wrong",
				Toast.LENGTH_LONG).show();
	}
		
}
	
	
	/**
	 * The dialog cannot be cancelled, so OK, which finishes the activity, is the only way out.
	 */
	private void showMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title).setMessage(message)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
		}
