/*
 * Displays a wallet debit summary built from the launching intent's extras: email, balance,
 * amount, merchant and an optional top-up message. On confirmation it sends a debit request on a
 * background task. It then adds the outcome to that same intent and starts WalletResponseHandler
 * with it. The shared intent field therefore carries the original extras through to the next
 * screen.
 */
package com.calrador.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calrador.android.model.ServerCallResponse;

import org.apache.http.message.BasicNameValuePair;

/**
 * Shows the wallet debit details and performs the debit once the user confirms.
 */
public class WalletDebitConfirmation extends Activity
{
	Intent intent = new Intent();
	/**
	 * Replaced in onCreate by the launching intent's "mode" extra, which is later passed to
	 * ServerCallHelper as the call mode.
	 */
	String mode = "0";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When Utils reports the activity is being recreated, all view setup below is skipped.
		if(Utils.isActivityRecreating(savedInstanceState,WalletDebitConfirmation.this))
			return;

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView (R.layout.activity_wallet_debit_confirmation);
		Utils.configHeaderAndFooter(this,"Payment Status");
		
		intent=getIntent();
		mode=intent.getStringExtra("mode");

		//Wallet user; the layout text holds an @@ee@@ placeholder for the email
		TextView txtWalletUsr=(TextView) findViewById(R.id.walletUsr);
		String walletUsrStr=txtWalletUsr.getText().toString();
		// The email is wrapped in bold coloured font markup, so the text must be rendered through
		// Html.fromHtml rather than set directly.
		walletUsrStr = walletUsrStr.replace("@@ee@@", "<font color=#01b7c2><b>" + intent.getStringExtra("email") + "</b></font>");
		txtWalletUsr.setText(Html.fromHtml(walletUsrStr));

		//Topup successfull if any
		TextView txtTopupSuccess=(TextView) findViewById(R.id.walletTopupSuccess);

		String data=getIntent().getStringExtra("extraData");
		// The top-up message view stays in its layout state unless a non-empty message was passed.
		if(data!=null && data.length()>0)
		{
			txtTopupSuccess.setText(Html.fromHtml(data));
			txtTopupSuccess.setVisibility(View.VISIBLE);
		}
		//Wallet balance
		TextView txtWalletBal=(TextView) findViewById(R.id.walletBalAmt);
		txtWalletBal.setText("Rs. " + intent.getStringExtra("walletBalance"));

		//Amount to pay
		TextView txtWalletPayAmt=(TextView) findViewById(R.id.walletPayAmt);
		txtWalletPayAmt.setText("Rs. " + intent.getStringExtra("amount"));

		TextView txtMName=(TextView) findViewById(R.id.payToMerchant);
		String merchantName="You are about to authorize <font color=#01b7c2>"+intent.getStringExtra("merchantname")+"</font> for <font color=#01b7c2>Rs. " +intent.getStringExtra("amount")+"</font>.";        		
		txtMName.setText(Html.fromHtml(merchantName));

		Button btnConf=(Button) findViewById(R.id.confPay);
		btnConf.setText("Pay Now");


	}
	/**
	 * The token is looked up by the passed email. The request carries three pairs: the debit
	 * action, that token and a request id.
	 */
	public void confPayment(View v)
	{
		String token=Services.getToken(intent.getStringExtra("email"),WalletDebitConfirmation.this);

		new PaymentConformationServerCaller().execute(													
				new BasicNameValuePair("action","debit"),   
				new BasicNameValuePair("token",token),
				new BasicNameValuePair("requestid",Services.getMobikwikRequestId(this)));   
	}

	class PaymentConformationServerCaller extends AsyncTask<BasicNameValuePair,Void,String>{
		ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {			
			dialog = ProgressDialog.show(WalletDebitConfirmation.this, "","Processing your request...", true);
			dialog.show();
		}

		@Override
		protected String doInBackground(BasicNameValuePair...nameValuePairs ){			
			// A null return is treated in onPostExecute as a network failure.
			return ServerCallHelper.doBackgroundTask(mode,nameValuePairs);
		}		

		@Override
		protected void onPostExecute(String jsonResponse) {
			if (dialog!=null && dialog.isShowing()){
				dialog.dismiss();
			}
			// On null, an alert is shown and the method returns. Only if building or showing the
			// alert throws does the network-failure constant go on to be parsed below.
			if(jsonResponse==null){
				jsonResponse = Constants.JSON_RESPONSE_NET_FAILURE;
				try{
					AlertDialog alertDialog = ServerCallHelper.createAlertDialog(WalletDebitConfirmation.this);            
					alertDialog.show();
					return;
				}catch(Exception e){
					e.printStackTrace();
				}
			}	


			ServerCallResponse res = ServerCallHelper.parseResponseJson(jsonResponse);
			// A status code of "0" marks success and updates the balance extra. Any other code is
			// passed on as txnStatus.
			if("0".equalsIgnoreCase(res.getStatuscode())){
				intent.putExtra("txnStatus","SUCCESS");
				intent.putExtra("walletBalance",res.getBody().getWalletBalance());
			}else{
				intent.putExtra("txnStatus",res.getStatuscode());
			}
			intent.putExtra("statuscode",res.getStatuscode());	
			String statusMsg = res.getBody().getStatusmessage();

			// Falls back to "Payment Failed" when the server message is not a valid string.
			if(Services.isValidString(statusMsg))
				intent.putExtra("paymentStatusMsg",statusMsg);
			else
				intent.putExtra("paymentStatusMsg","Payment Failed");

			// The launching intent is reused, so all its original extras reach
			// WalletResponseHandler along with the results.
			intent.setClass(getBaseContext(),WalletResponseHandler.class);
			startActivity(intent);
			finish();
		}
	}		



	/**
	 * Back handling is delegated entirely to Utils.backPressed.
	 */
	public void onBackPressed()
	{
		Utils.backPressed(WalletDebitConfirmation.this);
	}

}
