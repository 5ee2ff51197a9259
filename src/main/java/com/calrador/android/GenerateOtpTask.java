package com.calrador.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.calrador.android.model.ServerCallResponse;

import org.apache.http.message.BasicNameValuePair;

/**
 * AsyncTask for generating OTP
 *
 */
public class GenerateOtpTask extends AsyncTask<BasicNameValuePair, Void, String> {
	/**
	 * Receives null when the response is empty or whitespace, or when parsing throws.
	 */
	public interface GenOtpTaskListener{
		/**
		 * If the ServerCallResponse is null then it can be assumed that the otp call has failed.
		 * @param response : parsed server response
		 */
		public void onGenOtpCallComplete(ServerCallResponse response);
	}
	private GenOtpTaskListener listener;
	ProgressDialog dialog = null;
	private Activity _activity = null;

	/**
	 * 
	 * @param act: activity on which the progress dialog is shown
	 * @param listener : listener for handling the generate otp call result.
	 */
	public GenerateOtpTask(Activity act,GenOtpTaskListener listener)
	{
		_activity = act;
		this.listener=listener;
	}

	@Override
	protected void onPreExecute() 
	{
		// This indeterminate dialog blocks the activity until onPostExecute dismisses it.
		dialog = ProgressDialog.show(_activity, "", "Processing your request...", true);
	}

	@Override
	protected void onPostExecute(String jsonResponse) 
	{
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();

		ServerCallResponse otpCallResp=null;	
		if(jsonResponse!=null && jsonResponse.trim().length()!=0)
		{
			try {								
				otpCallResp=ServerCallHelper.parseResponseJson(jsonResponse);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Called on every outcome, failures included. Unlike the other tasks there is no null
		// check, so a listener is required.
		listener.onGenOtpCallComplete(otpCallResp);
		
	}

	@Override
	protected String doInBackground(BasicNameValuePair... params) {
												
		// Reads the static mode when the task runs, not when it is created.
		return ServerCallHelper.doBackgroundTask(WalletRequestHandler.mode, params);

	}

}
