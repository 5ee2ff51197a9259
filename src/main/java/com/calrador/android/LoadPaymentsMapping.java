/*
 * Fetches the bank payment mapping from the server on a background thread, parses the JSON reply
 * on the UI thread, stores the first data entry through MyApp when the server reports no failure,
 * and passes success or failure to the optional listener.
 */
package com.calrador.android;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.calrador.android.model.PaymentsMappingAPIResponse;

public class LoadPaymentsMapping extends AsyncTask<Void, Void, String> {

	PaymentMappingLoadListener listener;
	Context context;
	boolean forWallet;
	String nbCode;

	public LoadPaymentsMapping(Context context, boolean forWallet,
			PaymentMappingLoadListener listener, String nbCode) {
		this.context = context;
		this.forWallet = forWallet;
		this.listener = listener;
		this.nbCode = nbCode;
	}

	@Override
	protected String doInBackground(Void... params) {
		// The query always carries ver=2 and clientId=3; sellerId is added only for non-wallet
		// requests and bankid only when nbCode is set, e.g. forWallet=false, nbCode "X" gives
		// ...?ver=2&clientId=3&sellerId=<mid>&bankid=X.
		String url = Constants.getServerUrl(CalraDorRequestHandler.mode)
				+ "bankMapping.do" + "?ver=2" + "&clientId=3";
		if (!forWallet) {
			url += "&sellerId=" + CalraDorRequestHandler.mid;
		}
		if (!Utils.isNull(nbCode)) {
			url += "&bankid=" + nbCode;
		}
		return Network.getResponseFromQuery(context, url);
	}

	@Override
	protected void onPostExecute(String result) {
		// A response that Network.validateNetworkResponse rejects, or JSON that Gson cannot map,
		// ends with callback(false) and leaves the stored mapping as it was.
		if (!Network
				.validateNetworkResponse(context, result, false)) {
			callback(false);
			return;
		}
		Gson gson = new Gson();
		PaymentsMappingAPIResponse apiresponse = null;
		try {
			apiresponse = gson.fromJson(result,
					PaymentsMappingAPIResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
			callback(false);
			return;
		}
		if (!apiresponse.isFailure()) {
			MyApp.setPaymentMapping(forWallet, apiresponse.getData()[0], nbCode);
		}
		callback(!apiresponse.isFailure());
	}

	/**
	 * The listener is optional; with none set, the outcome is dropped.
	 */
	private void callback(boolean loaded) {
		if (listener != null) {
			listener.onMappingLoaded(loaded);
		}
	}

	public interface PaymentMappingLoadListener {
		void onMappingLoaded(boolean loaded);
	}
}
