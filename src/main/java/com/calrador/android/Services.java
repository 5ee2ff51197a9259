/*
 * HTTP POST helpers, an XML reply parser and small storage and navigation utilities for the
 * payment flow. restRawQuery returns a reply body as text or null, while restQuery passes the body
 * through parseXMLResponse, which reduces it to a String array: "SUCCESS" or "FAILURE", a balance
 * string, a message, and on success a version. The static flag PaymentOptionsSelector.isWallet
 * changes both how restQuery builds its URL and which XML element parseXMLResponse shows. Tokens
 * and a request id live in the private preferences file "MK_SHARED_PREF", and returnToMerchantApp
 * sends a result back by relaunching PaymentOptionsSelector.
 */
package com.calrador.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Services
{	
	/**
	 * Balance placeholder used as the second element of every result array; parseXMLResponse
	 * parses it to int -1 and never changes it, so success arrays carry "-1" as well.
	 */
	static final String invalidBalance="-1";
	
	/**
	 * Posts with an empty body, so any parameters must already be in the URL's query string;
	 * returns null on a non-200 status or on any exception.
	 */
	public static String restRawQuery(String URL)
	{
		String result = "";
		int statusCode = -1;
		HttpPost request = null;
		Utils.print("restRawQuery "+URL);
		DefaultHttpClient httpClient = null;
		try
		{
			request = new HttpPost(URL);

			// Set the timeout in milliseconds until a connection is
			// established.
			HttpParams httpParameters = new BasicHttpParams();
			// Timeouts are in milliseconds, 20 seconds each for connecting and for each read.
			int timeoutConnection = 20000;
			int timeoutSocket = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpClient.execute(request);

			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200)
			{
				if (response.getEntity() != null)
				{
					InputStream instream = response.getEntity().getContent();
					result = result + convertStreamToString(instream);
					instream.close();
				}
				Utils.print("restRawQuery Resp : "+result);
				httpClient.getConnectionManager().shutdown();
				return result;
			}else
			{
				Log.w("ZAAKPAY", "HTTP Status = "+statusCode+" while connecting to "+URL);
				httpClient.getConnectionManager().shutdown();
				return null;
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
			return null;
		}
	}

	
	
	
	
	
	
	public static String[] restQuery(String URL,Context context)
	{
		String result = "";
		HttpPost request = null;
		// Only "&" is added, so in wallet mode the URL must already carry a query: ".../q?a=1"
		// becomes ".../q?a=1&sdksign=" followed by the signature value.
		if(PaymentOptionsSelector.isWallet){
			URL = URL + "&" + "sdksign" + "=" + CalraDorRequestHandler.sdkSignVal;
		}
		Utils.print("restQuery "+URL);
		DefaultHttpClient httpClient = null;
		try
		{
			request = new HttpPost(URL);

			// Set the timeout in milliseconds until a connection is
			// established.
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 20000;
			int timeoutSocket = 20000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpClient.execute(request);

			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200)
			{
				if (response.getEntity() != null)
				{
					InputStream instream = response.getEntity().getContent();
					result = result + convertStreamToString(instream);
					instream.close();
				}
				Utils.print("restQuery Resp : "+result);
				httpClient.getConnectionManager().shutdown();
				return parseXMLResponse(result,context);
			}else
			{
				httpClient.getConnectionManager().shutdown();
				// HTTP errors and exceptions return the same three-element FAILURE shape with
				// different string resources, so callers can always read index 2 as a user
				// message.
				return new String[]{"FAILURE",invalidBalance,context.getString(R.string.httpStatusError)};
			}
		} catch (Exception e)
		{
			e.printStackTrace();
			if (httpClient != null)
			{
				httpClient.getConnectionManager().shutdown();
			}
			return new String[]{"FAILURE",invalidBalance,context.getString(R.string.clientError)};
		}
	}
	
	
	/**
	 * Reads line by line with the platform default charset, appends "\n" after every line,
	 * swallows read errors and closes the stream itself.
	 */
	public static String convertStreamToString(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try
		{
			while ((line = reader.readLine()) != null)
			{
				sb.append(line + "\n");
			}
		} catch (IOException e)
		{
		} finally
		{
			try
			{
				is.close();
			} catch (IOException e)
			{
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * This overload forwards to UIFunctions with an empty button string rather than to the
	 * overload below.
	 */
	public static void displayAlertDialogWithParams(Context context,String title,String message) {
		UIFunctions.displayAlertDialogWithParams(context, title, message,"");
	}
	
	public static void displayAlertDialogWithParams(Context context,String title,String message,String button) 
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setMessage(message);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.setTitle(title);
		// Only the exact string "FAILURE" gives a "Try Again" button; any other value, ""
		// included, gives "OK", and both buttons just dismiss.
		if(button.equals("FAILURE"))
		{
			alertDialog.setButton("Try Again",new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
		}else
		{
	        alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
	        {
	    		@Override
	    		public void onClick(DialogInterface dialog, int which) 
	    		{
	    			dialog.dismiss();
	    		}
	    	});
		}
		alertDialog.show();
	}
	
	/**
	 * Expects a root element named "checksum" whose children each hold only text; any other root
	 * name yields the unsupportedAPIQuery failure.
	 */
	public static String[] parseXMLResponse(String response,Context context)
	{
		try 
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser myparser = factory.newPullParser();
			myparser.setInput(new StringReader(response));
			// nextTag skips the XML declaration and whitespace to the first tag, and require
			// accepts it as a start tag of any name.
			myparser.nextTag();
			myparser.require(XmlPullParser.START_TAG, null,null);

			String hash = myparser.getName();
			String statusMsg = "";
			String version = null;
			int balance = Integer.parseInt(invalidBalance);
			if (hash.equals("checksum"))
			{
				String regStatusText = "";
				// The loop runs while the next tag opens a child; once it meets the root's end tag
				// it stops, and the check after the loop confirms that tag closes the root.
				while (myparser.nextTag() == XmlPullParser.START_TAG)
				{
					myparser.require(XmlPullParser.START_TAG, null, null);
					String currentElementName = myparser.getName();
					if (currentElementName.equals("status")) 
					{
						statusMsg = myparser.nextText();
						// Upper-casing makes matching case-insensitive, so "success" counts as
						// "SUCCESS".
						statusMsg = statusMsg.toUpperCase();
						if (statusMsg != null && statusMsg.contains("SUCCESS"))
						{
							// For example, a status of "success" appends "Registration
							// Status:SUCCESS\n", while "failure" appends "FAILURE:" so a following
							// message reads "FAILURE:reason\n"; a status containing neither word
							// adds nothing.
							regStatusText = regStatusText
									+ "Registration Status:"+statusMsg +'\n';
						} else if (statusMsg != null
								&& statusMsg.contains("FAILURE"))
						{
							regStatusText += statusMsg + ":";
						}
					}
					else if (currentElementName.equals("email"))
					{
						regStatusText = regStatusText + "Hi, " + myparser.nextText() + '\n';
					} 
					else if ((PaymentOptionsSelector.isWallet && currentElementName.equals("msg")) || (!PaymentOptionsSelector.isWallet && currentElementName.equals("checksumValue")))
					{
						// Wallet mode shows the text of "msg"; otherwise the text of
						// "checksumValue" is shown.
						regStatusText = regStatusText+myparser.nextText()+'\n';
					}
					else if (currentElementName.equals("currentVersion"))
					{
						version=myparser.nextText();
					}
					else
					{
						// nextText consumes the text of any other element so the parser ends on
						// its closing tag; an element with child elements makes nextText throw,
						// which ends in the parsing-error failure.
						myparser.nextText();
					}
					myparser.require(XmlPullParser.END_TAG, null,
							currentElementName);
				}

				myparser.require(XmlPullParser.END_TAG, null, hash);
				// Success is judged on the whole assembled text, so every appended value, not just
				// the status line, affects the outcome.
				if (regStatusText.contains("SUCCESS"))
				{
					// Success arrays have four elements and failure arrays three; the version is
					// null when no "currentVersion" element was present.
					return new String[]{"SUCCESS",String.valueOf(balance),regStatusText,version};
				} else
				{
					return new String[]{"FAILURE",invalidBalance,regStatusText};
				}
			} else
			{
				return new String[]{"FAILURE",invalidBalance,context.getString(R.string.unsupportedAPIQuery)};
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
			// Malformed XML, unexpected nesting or a missing root close all map to the same
			// apiResponseParsingError message.
			return new String[]{"FAILURE",invalidBalance,context.getString(R.string.apiResponseParsingError)};
		}
	}

	/**
	 * Returns the MD5 digest as 32 lowercase hex digits, or null if MD5 is unavailable; getBytes
	 * uses the platform default charset.
	 */
	public static String getMd5Hash(String part)
	{
		try 
        {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            byte[] messageDigest = instance.digest(part.getBytes());
            BigInteger number = new BigInteger(1, messageDigest);
            String hashText = number.toString(16);
            // BigInteger drops leading zeros, so a digest starting with byte 0x0a gives 31 digits
            // beginning with "a" and is padded to "0a...".
            while(hashText.length() < 32)
              hashText = "0" + hashText;
            return hashText;
        } catch(NoSuchAlgorithmException e) 
        {
            return null;
        }
	}
	
	public static boolean isValidString(String aString)
	{
		// Whitespace-only strings count as valid; only null and "" are rejected.
		if(aString!=null && aString.length()>0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Writes only when both values are non-empty; the key "MKTOKEN_" plus the email keeps one
	 * token per email, and commit writes synchronously.
	 */
	public static void updateToken(String email,String newToken,Activity context)
	{
		if(isValidString(email) && isValidString(newToken))
		{
			SharedPreferences sharedPref = context.getSharedPreferences("MK_SHARED_PREF", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("MKTOKEN_"+email, newToken);
			editor.commit();
		}
	}
	
	public static String getToken(String email,Context context)
	{
		SharedPreferences sharedPref = context.getSharedPreferences("MK_SHARED_PREF", Context.MODE_PRIVATE);
		// Returns "" when nothing is stored; a null email makes the key "MKTOKEN_null" through
		// string concatenation.
		return sharedPref.getString("MKTOKEN_"+email, "");
	}
	
	public static String getMobikwikRequestId(Activity context)
	{
		SharedPreferences sharedPref = context.getSharedPreferences("MK_SHARED_PREF", Activity.MODE_PRIVATE);
		// Returns "" until updateMobikwikRequestId has stored an id.
		return sharedPref.getString("MK_REQID", "");
	}
	
	public static void updateMobikwikRequestId(String reqid,Activity context)
	{
		// An empty or null id leaves any stored id unchanged.
		if(isValidString(reqid))
		{
			SharedPreferences sharedPref = context.getSharedPreferences("MK_SHARED_PREF", Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("MK_REQID", reqid);
			editor.commit();
		}
	}
	
	public static void returnToMerchantApp(Intent intent,String statusCode,String message,Activity context)
	{
		String redirecturl=intent.getStringExtra("redirecturl");
		Intent returnIntent = new Intent();
		returnIntent.putExtra("orderid",intent.getStringExtra("orderid"));
		returnIntent.putExtra("statuscode",statusCode);
		returnIntent.putExtra("statusmessage",message);
		returnIntent.putExtra("amount",intent.getStringExtra("amount"));
		// The result intent targets the class named by the incoming "redirecturl" extra inside
		// this app's own package, and copies orderid and amount from the incoming intent.
		returnIntent.setClassName(context.getApplicationContext().getPackageName(), redirecturl);
		Intent intentStack = new Intent(context, PaymentOptionsSelector.class);
		intentStack.putExtra("intentReturn",returnIntent);
		// The result travels as the "intentReturn" extra; FLAG_ACTIVITY_CLEAR_TOP closes any
		// activities above an existing PaymentOptionsSelector in the task and delivers this intent
		// to it.
		intentStack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intentStack);
	}
}
