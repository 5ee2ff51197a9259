/*
 * Posts a payment-authentication form to the environment's "sdkauth.do" endpoint and hands back
 * the raw reply body, or null on any failure. doBackgroundTask merges the caller's pairs with
 * request fields it reads from static fields of WalletRequestHandler and CalraDorRequestHandler at
 * call time, so those fields must be filled before it runs. parseResponseJson then turns such a
 * body into a ServerCallResponse, and convertStreamToString does the body reading.
 * createAlertDialog builds the connection-error dialog a caller can show when the request yields
 * null.
 */
package com.calrador.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.calrador.android.model.ServerCallResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServerCallHelper {

    public static ServerCallResponse parseResponseJson(String jsonStr) {
        Gson gsonObject = new Gson();
        JsonReader reader = new JsonReader(new StringReader(jsonStr));
        // Lenient mode lets Gson accept input that strict parsing would reject, such as unquoted
        // names, single quotes or trailing text after the value.
        reader.setLenient(true);
        return gsonObject.fromJson(reader, ServerCallResponse.class);
    }

    public static String doBackgroundTask(String env, BasicNameValuePair... nextAction) {
        String result = "";
        int statusCode = -1;
        HttpPost request = null;
        DefaultHttpClient httpClient = null;
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Caller pairs go first, so passing "action=x" yields a form that starts with action
            // and is followed by the nine fixed fields in this order.
            for (BasicNameValuePair pair : nextAction) {
                nameValuePairs.add(pair);
            }
            nameValuePairs.add(new BasicNameValuePair("email",
                    WalletRequestHandler.email));
            nameValuePairs.add(new BasicNameValuePair("cell",
                    WalletRequestHandler.cell));
            nameValuePairs.add(new BasicNameValuePair("amount",
                    WalletRequestHandler.amount));
            nameValuePairs.add(new BasicNameValuePair("mid",
                    WalletRequestHandler.mid));
            nameValuePairs.add(new BasicNameValuePair("orderid",
                    WalletRequestHandler.orderid));
            nameValuePairs.add(new BasicNameValuePair("debitWallet",
                    WalletRequestHandler.debitWallet));
            nameValuePairs.add(new BasicNameValuePair("sdksign",
                    WalletRequestHandler.sdkSignVal));
            nameValuePairs
                    .add(new BasicNameValuePair("codeforrecord", "AndroidSDK"));
            nameValuePairs.add(new BasicNameValuePair("pgResponseUrl",
                    CalraDorRequestHandler.encodedPgResponseUrl));
            // reqString only feeds the debug print below; it is not URL-encoded and ends with a
            // trailing "&", while the bytes actually sent come from UrlEncodedFormEntity, which
            // encodes each pair.
            String reqString = "";
            for (int i = 0; i < nameValuePairs.size(); i++) {
                NameValuePair nameValuePair = nameValuePairs.get(i);
                reqString += (nameValuePair.getName() + "="
                        + nameValuePair.getValue() + "&");
            }
            request = new HttpPost(Constants.getServerUrl(env) + "sdkauth.do");
            request.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            Utils.print(Constants.getServerUrl(env) + "sdkauth.do" + "\n"
                    + reqString);
            HttpParams httpParameters = new BasicHttpParams();
            // Both timeouts are in milliseconds, so connecting and each socket read may wait up to
            // 50 seconds.
            int timeoutConnection = 50000;
            HttpConnectionParams
                    .setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutSocket = 50000;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
            httpClient = new DefaultHttpClient(httpParameters);
            // execute blocks the calling thread until a reply arrives or a timeout or I/O error is
            // thrown.
            HttpResponse response = httpClient.execute(request);
            if (response != null) {
                statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200 returns null, the same value as a null response or a
                // caught exception, so callers cannot tell these cases apart.
                if (statusCode == 200) {
                    if (response.getEntity() != null) {
                        InputStream instream = response.getEntity()
                                .getContent();
                        // A 200 reply without an entity returns the empty string rather than null.
                        result = result + convertStreamToString(instream);
                        instream.close();
                    }
                    // Every exit path, including both catch blocks, shuts down the connection
                    // manager so the client's connections are released.
                    httpClient.getConnectionManager().shutdown();
                    Utils.print(result);
                    return result;
                } else {
                    httpClient.getConnectionManager().shutdown();
                    return null;
                }
            } else {
                httpClient.getConnectionManager().shutdown();
                return null;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }

    /**
     * The dialog is returned unshown, so the caller must call show(); it cannot be dismissed with
     * the back key, and the empty OK listener relies on the button's default dismiss.
     */
    public static AlertDialog createAlertDialog(Context caller) {
        AlertDialog.Builder builder = new AlertDialog.Builder(caller);
        builder.setMessage("Please check your internet connection")
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Error!")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        return builder.create();
    }

    // convert InputStream to String
    public static String convertStreamToString(InputStream is) {
        // InputStreamReader without a charset decodes with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                // Every line, the last included, gets a "\n" appended, so "a\r\nb" becomes
                // "a\nb\n".
                sb.append(line + "\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                // The stream is closed here, so the callers' own close afterwards acts on an
                // already closed stream; read errors above are swallowed and whatever was read so
                // far is returned.
                is.close();
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }
}
