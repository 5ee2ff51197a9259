/*
 * Loads a buyer's saved card details in the background and passes the parsed array, or null on any
 * failure, to the listener. When PaymentOptionsSelector.isWallet is set, doInBackground sends a
 * fetchCard action with a token for the buyer email through ServerCallHelper. Otherwise it queries
 * fetchSavedCardUrl with the email as a parameter, and with neither it returns null. onPostExecute
 * validates the response, parses it with Gson, and delivers the cards only when responseCode
 * equals "100".
 */
package com.calrador.android;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.calrador.android.model.SavedCardResponse;

import org.apache.http.message.BasicNameValuePair;

class GetSavedCards extends AsyncTask<Void, Void, String> {
	private Context ctx;
	private String mbkid;
	public interface GetSavedCardsListener{
		public void onSavedCardsLoaded(SavedCardResponse.CardDetails cards[]);
	}
	String buyerEmail;
	private GetSavedCardsListener listener;
	public GetSavedCards(Context ctx, String mbkid,String buyerEmail,GetSavedCardsListener l) {
		this.ctx = ctx;
		this.mbkid = mbkid;
		this.buyerEmail=buyerEmail;
		this.listener=l;
	}

	@Override
	protected String doInBackground(Void... params) {
		
		if(PaymentOptionsSelector.isWallet)
		{
			return ServerCallHelper.doBackgroundTask(WalletRequestHandler.mode, 
					new BasicNameValuePair("action", "fetchCard"),
					new BasicNameValuePair("token", Services.getToken(buyerEmail,ctx)));
		}
		
		if(!Utils.isNull(CalraDorRequestHandler.fetchSavedCardUrl))
		{
			String url = CalraDorRequestHandler.fetchSavedCardUrl + "?email="+Uri.encode(buyerEmail);
			return Network.getResponseFromQuery(ctx.getApplicationContext(), url);
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		// A response the validator rejects ends in a null callback without any parsing.
		if(!Network.validateNetworkResponse(ctx, result,false)){
			callback(null);			return;
		}
		
		try{
			Gson gson=new Gson();
			SavedCardResponse r=gson.fromJson(result, SavedCardResponse.class);
			// Putting the constant first keeps a null responseCode from throwing; a null r throws
			// inside the try and is caught, so every non-matching case reaches callback(null).
			if("100".equals(r.responseCode)){
				callback(r.cards);				return;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		callback(null);

	}

	/**
	 * Every outcome passes through here, so a null listener is tolerated.
	 */
	private void callback(SavedCardResponse.CardDetails[] cards) {
		if(listener!=null){
			listener.onSavedCardsLoaded(cards);
		}
	}


}
