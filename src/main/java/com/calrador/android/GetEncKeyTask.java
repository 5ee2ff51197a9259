/*
 * Downloads a script and extracts a key string from it, then hands the key to the listener on the
 * UI thread. onPreExecute must run first, because it stores the default WebView user agent that
 * doInBackground sends with the request. It also shows a progress dialog, which onPostExecute
 * dismisses. The result is null when the response is empty or does not begin with "var key".
 */
package com.calrador.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Fetches the key used for encryption of payment details.
 *
 */
public class GetEncKeyTask extends AsyncTask<Void, Void, String> {
	private ProgressDialog dialog;
	
	private Context ctx;
	public interface GetEncKeyTaskListener{		
		public void onEncKey(String key);
	}	
	private GetEncKeyTaskListener listener;
	private String userAgent;
	public GetEncKeyTask(Context ctx,GetEncKeyTaskListener listener) {		
		this.ctx=ctx;
		this.listener=listener;
	}
	
	 protected void onPreExecute() {
		 // The WebView is created only to read its default user-agent string; onPreExecute runs on
		 // the UI thread.
		 WebView webview = new WebView(ctx);
		    WebSettings webSettings = webview.getSettings();
		   userAgent = webSettings.getUserAgentString();
		    
	        dialog = ProgressDialog.show(ctx, "", "Processing your payment request...", true);

	    }

	@Override
	protected String doInBackground(Void... params) {
		String url="https://api.zaakpay.com/zaakpay.js";
		String inputLine = Network.getResponseFromQuery(ctx, url, userAgent);
		// the key is the first single-quoted value in the script
		if(inputLine!=null  && inputLine.trim().length()!=0 && inputLine.trim().startsWith("var key")){
			// For a line such as var key = 'abc'; start is the first quote and end is the next
			// one, so the substring returns abc.
			int start=inputLine.indexOf("'");
			int end=inputLine.indexOf("'", start+1);
			return inputLine.substring(start+1, end);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(String result) {
		 if (dialog != null && dialog.isShowing())
             dialog.dismiss();
		 // With no listener the key is dropped, but the dialog is still dismissed first.
		 if(listener!=null){
			 listener.onEncKey(result);
		 }
	}

}
