/*
 * Entry activity that assembles a payment request from the launching intent and an optional XML
 * resource, then hands it to the next screen. onCreate reads the intent extras and calls
 * readConfigFile, which merges the file's values with intent overrides and checks the seven
 * required settings. validatePayOptAndDebitWallet then rewrites the payment option and debitWallet
 * to their canonical form. The request is forwarded through proceedToPaymentOption, either
 * directly or after GetUserDetailsActivity returns to onActivityResult. The merged values sit in
 * public static fields other classes can read, and every failure path reports back through
 * Services.returnToMerchantApp or a toast and then finishes.
 */
package com.calrador.android;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The static fields persist for the life of the process and are reassigned on each launch, but
 * only where the code reaches them; currency, for example, keeps an earlier value unless the new
 * intent carries a currency extra.
 */
public class CalraDorRequestHandler extends Activity {

    /**
     * Request code for GetUserDetailsActivity, matched again in onActivityResult.
     */
    private static final int REQ_CODE_GET_DETAILS = 1;

    public static String email = "";
    public static String amount = "";
    public static String cell = "";
    public static String orderid = "";
    public static String mid = "";
    public static String walletBalance = "0";
    public static String merchantname = "";
    public static String redirecturl = "";
    public static String debitWallet = "";
    public static String mode = "";
    public static String sdkSignVal = "";
    public static String checksumUrl = "";
    public static String pgResponseUrl = "";
    /**
     * Derived in readConfigFile from pgResponseUrl after intent overrides are applied, so it
     * reflects the final URL.
     */
    public static String encodedPgResponseUrl="";
    public static String queryStringToAppend = "";
    public static String paymentMethod = "";
    /**
     * Set only when the value equals "true" ignoring case; any other text leaves it false.
     */
    public static boolean saveCardByDefault = false;
    public static boolean allowMixedContent = false;
    public static String fetchSavedCardUrl = "";
    public static String disableConnectionCheck = "";
    /**
     * Replaced only when the intent carries a non-null currency extra.
     */
    public static String currency = "INR";
    /**
     * Replaced by getIntent in onCreate; every putExtra and removeExtra below edits that intent,
     * and proceedToPaymentOption copies it forward.
     */
    Intent merchantAppIntent = new Intent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, or Android throws when the window feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_blank_view);

        merchantAppIntent = getIntent();

        email = merchantAppIntent.getStringExtra("email");
        amount = merchantAppIntent.getStringExtra("amount");

        // Normalises a numeric amount through Double, so "100" becomes "100.0" and "1e2" also
        // becomes "100.0", and writes it back to the intent.
        if (!Utils.isNull(amount)) {
            try {
                amount = String.valueOf(Double.parseDouble(amount));
                Utils.print("AMOUNT " + amount);
                merchantAppIntent.putExtra("amount", amount);
            } catch (Exception e) {
                // a non-numeric amount is passed on unchanged
            }
        }
        orderid = merchantAppIntent.getStringExtra("orderid");
        cell = merchantAppIntent.getStringExtra("cell");
        debitWallet = merchantAppIntent.getStringExtra("debitWallet");

        // Runs before validation because the failure reporting below reads the redirecturl extra
        // that readConfigFile writes. On failure it has already finished the activity, so onCreate
        // only returns.
        boolean readConfigFileSucceed = readConfigFile();
        if (!readConfigFileSucceed) {
            return;
        }

        queryStringToAppend = merchantAppIntent.getStringExtra("extraParamString");
        paymentMethod = merchantAppIntent.getStringExtra("paymentOption");
        Utils.print("CalraDorRequestHandler : paymentMethod =" + paymentMethod);
        Utils.print("CalraDorRequestHandler : debitWallet =" + debitWallet);

        if (!validatePayOptAndDebitWallet()) {
            return;
        }
        // After validation debitWallet is exactly "true" or "false". With "true" and an option
        // such as "mw|cc", the option collapses to "mw" and the card and netbanking extras are
        // removed, so proceedToPaymentOption then picks PaymentOptionsSelector.
        if(!String.valueOf(false).equals(debitWallet) && !Utils.isNull(paymentMethod) && paymentMethod.startsWith("mw")){
            paymentMethod = "mw";
            merchantAppIntent.putExtra("paymentOption", paymentMethod);
            merchantAppIntent.removeExtra("cardNumber");
            merchantAppIntent.removeExtra("cardId");
            merchantAppIntent.removeExtra(Constants.NETBANKING_CODE);
        }
        Utils.print("CalraDorRequestHandler : paymentMethod =" + paymentMethod);
        Utils.print("CalraDorRequestHandler : debitWallet =" + debitWallet);

        String paramCurrency = merchantAppIntent.getStringExtra("currency");
        if (!Utils.isNull(paramCurrency)) {
            currency = paramCurrency;
        }

        // With a valid email and mobile the request goes straight on; otherwise the user is asked
        // for them and the flow resumes in onActivityResult.
        if (Utils.isValidEmail(email) && Utils.isValidMobile(cell)) {
            proceedToPaymentOption();
        } else {
            Intent i = new Intent(CalraDorRequestHandler.this, GetUserDetailsActivity.class);
            i.putExtra("email", email);
            i.putExtra("cell", cell);
            startActivityForResult(i, REQ_CODE_GET_DETAILS);
        }
    }

    /**
     * Matches paymentMethod case-insensitively against the seven allowed options and stores the
     * canonical lowercase form, so "MW|CC" becomes "mw|cc". A paymentMethod that Utils.isNull
     * reports is accepted. debitWallet must be "true" or "false" ignoring case; a null value
     * fails. When both checks fail, the debitWallet message replaces the paymentMethod one.
     */
    private boolean validatePayOptAndDebitWallet() {

        String[] payOptions = { "cc", "dc", "nb", "mw",
                "mw|cc", "mw|dc", "mw|nb" };
        boolean isValidpayOption = false;

        for (int i = 0; i < payOptions.length; i++) {
            if (payOptions[i].equalsIgnoreCase(paymentMethod)) {
                paymentMethod = payOptions[i];
                merchantAppIntent.putExtra("paymentOption", paymentMethod);
                isValidpayOption = true;
                break;
            }
        }
        String failMssg = "Invalid configuration : paymentMethod not valid ";
        if (Utils.isNull(paymentMethod)) {
            isValidpayOption = true;
        }
        boolean isValiddebitWalletVal = true;
        if (String.valueOf(true).equalsIgnoreCase(debitWallet)) {
            debitWallet = String.valueOf(true);
            merchantAppIntent.putExtra("debitWallet", debitWallet);
        } else if (String.valueOf(false).equalsIgnoreCase(debitWallet)) {
            debitWallet = String.valueOf(false);
            merchantAppIntent.putExtra("debitWallet", debitWallet);
        } else {
            isValiddebitWalletVal = false;
            failMssg = "Invalid configuration : debitWallet not valid ";
        }

        if (isValiddebitWalletVal && isValidpayOption) {
            return true;
        } else {
            // readConfigFile has already put the merged redirecturl into the intent, so this sees
            // the file's value as well as one passed in the intent.
            String merredirecturl = merchantAppIntent.getStringExtra("redirecturl");
            if (!Utils.isNull(merredirecturl)) {
                Services.returnToMerchantApp(merchantAppIntent, "1", failMssg, this);
            }else{
                UIFunctions.showToastLong(getApplicationContext(), failMssg);
            }
            finish();
            return false;
        }
    }

    /**
     * Copies the launch intent with all its extras. Without a card number or card id it opens
     * PaymentOptionsSelector; otherwise it opens DirectPayActivity. The activity then finishes so
     * it is not left on the back stack.
     */
    private void proceedToPaymentOption() {
        Intent i = new Intent(merchantAppIntent);

        String cardNumber = merchantAppIntent.getStringExtra("cardNumber");
        String cardId = merchantAppIntent.getStringExtra("cardId");
        Utils.print("cardNumber  " + cardNumber);
        Utils.print("cardId  " + cardId);

        if (Utils.isNull(cardNumber) && Utils.isNull(cardId)) {
            i.setClass(getBaseContext(), PaymentOptionsSelector.class);
        } else {
            i.setClass(getBaseContext(), DirectPayActivity.class);
        }
        startActivity(i);
        finish();
    }

    /**
     * Looks up config_payment_sdk by name at run time, so the file is optional: an id of 0 skips
     * parsing and only intent values count. Each <string> start tag sets the key and the following
     * text event assigns it. The key stays set until the next <string> tag. Parser errors are only
     * printed, and the merge and required-value check still run.
     */
    private boolean readConfigFile() {
        XmlResourceParser xpp = null;
        try {
            int id = getResources().getIdentifier("config_payment_sdk", "xml", getPackageName());
            if (id != 0) {
                xpp = getResources().getXml(id);
                int eventType = xpp.getEventType();

                String key = "";
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        if ("string".equals(xpp.getName())) {
                            // Takes the first attribute whatever its name, so the name attribute
                            // has to come first in each entry.
                            key = xpp.getAttributeValue(0);
                        }
                    } else if (eventType == XmlPullParser.TEXT) {
                        String value = xpp.getText().trim();
                        if ("mid".equalsIgnoreCase(key)) {
                            mid = value;
                        } else if ("merchantname".equalsIgnoreCase(key)) {
                            merchantname = value;
                        } else if ("redirecturl".equalsIgnoreCase(key)) {
                            redirecturl = value;
                        } else if ("mode".equalsIgnoreCase(key)) {
                            mode = value;
                        } else if ("sdksign".equalsIgnoreCase(key)) {
                            sdkSignVal = value;
                        } else if ("checksumUrl".equalsIgnoreCase(key)) {
                            checksumUrl = value;
                        } else if ("pgResponseUrl".equalsIgnoreCase(key)) {
                            pgResponseUrl = value;
                        } else if (Constants.FETCH_SAVED_CARD_URL.equalsIgnoreCase(key)) {
                            fetchSavedCardUrl = value;
                        } else if ("disableConnectionCheck".equalsIgnoreCase(key)) {
                            disableConnectionCheck = value;
                        } else if ("saveCardByDefault".equalsIgnoreCase(key)) {
                            // Any text other than "true", ignoring case, sets the flag to false.
                            saveCardByDefault = String.valueOf(true).equalsIgnoreCase(value);
                        } else if ("allowMixedContent".equalsIgnoreCase(key)) {
                            allowMixedContent = String.valueOf(true).equalsIgnoreCase(value);
                        }
                    }
                    eventType = xpp.next();
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (xpp != null) {
                xpp.close();
            }
        }

        // values passed in the intent override the config file
        String mirMid = merchantAppIntent.getStringExtra("mid");
        if (!Utils.isNull(mirMid)) {
            mid = mirMid;
        }

        String mirmerchantname = merchantAppIntent.getStringExtra("merchantname");
        if (!Utils.isNull(mirmerchantname)) {
            merchantname = mirmerchantname;
        }
        String mirredirect = merchantAppIntent.getStringExtra("redirecturl");
        if (!Utils.isNull(mirredirect)) {
            redirecturl = mirredirect;
        }
        String mirmode = merchantAppIntent.getStringExtra("mode");
        if (!Utils.isNull(mirmode)) {
            mode = mirmode;
        }
        String mirsdkSignVal = merchantAppIntent.getStringExtra("sdksign");
        if (!Utils.isNull(mirsdkSignVal)) {
            sdkSignVal = mirsdkSignVal;
        }
        String mirchecksumUrl = merchantAppIntent.getStringExtra("checksumUrl");
        if (!Utils.isNull(mirchecksumUrl)) {
            checksumUrl = mirchecksumUrl;
        }
        String mirpgResponseUrl = merchantAppIntent.getStringExtra("pgResponseUrl");
        if (!Utils.isNull(mirpgResponseUrl)) {
            pgResponseUrl = mirpgResponseUrl;
        }
        String mirFetchSavedCardsUrl = merchantAppIntent.getStringExtra(Constants.FETCH_SAVED_CARD_URL);
        if (!Utils.isNull(mirFetchSavedCardsUrl)) {
            fetchSavedCardUrl = mirFetchSavedCardsUrl;
        }
        String mirDisableConnectionCheck = merchantAppIntent.getStringExtra("disableConnectionCheck");
        if (!Utils.isNull(mirDisableConnectionCheck)) {
            disableConnectionCheck = mirDisableConnectionCheck;
        }
        String mirSaveCardByDefault = merchantAppIntent.getStringExtra("saveCardByDefault");
        if (!Utils.isNull(mirSaveCardByDefault)) {
            // An override like "TRUE" gives true and "yes" gives false, replacing whatever the
            // file set.
            saveCardByDefault = String.valueOf(true).equalsIgnoreCase(mirSaveCardByDefault);
        }
        String mirAllowMixedContent = merchantAppIntent.getStringExtra("allowMixedContent");
        if (!Utils.isNull(mirAllowMixedContent)) {
            allowMixedContent = String.valueOf(true).equalsIgnoreCase(mirAllowMixedContent);
        }
        // Snapshot of the seven required values after overrides. It is written back to the intent
        // so the next activity sees the merged settings.
        String[] configVals = { mid, merchantname, mode, sdkSignVal, redirecturl, checksumUrl, pgResponseUrl };
        String[] configNames = { "mid", "merchantname", "mode", "sdksign", "redirecturl",
                "checksumUrl", "pgResponseUrl" };
        for (int i = 0; i < configVals.length; i++) {
            merchantAppIntent.putExtra(configNames[i], configVals[i]);
        }

        encodedPgResponseUrl = ParamSanitizer.SanitizeURLParam(pgResponseUrl);
        int i;
        // Stops at the first blank or null value. If mode is empty, i stops at 2 and the messages
        // name "mode". If none is blank, i ends at 7 and the method succeeds.
        for (i = 0; i < configVals.length; i++) {
            if (configVals[i] == null || configVals[i].trim().length() == 0)
                break;
        }
        if (i >= configVals.length) {
            return true;
        }
        Log.d("PAYMENT SDK",
                "Incomplete configuration : " + configNames[i] + " not found. Make sure you have created \"" + "config_payment_sdk" + ".xml\" "
                        + "file in res/xml directory of your application" + " and declered " + " <string name=\"" + configNames[i] + "\">Your_" + configNames[i]
                        + "</string> in " + "config_payment_sdk" + ".xml.");
        // Reports with status "1" to the caller when a redirecturl extra exists, otherwise shows a
        // toast, then finishes.
        String merredirecturl = merchantAppIntent.getStringExtra("redirecturl");
        if (!Utils.isNull(merredirecturl)) {
            Services.returnToMerchantApp(merchantAppIntent, "1", "Incomplete configuration : " + configNames[i] + " not found", this);
        }else{
            UIFunctions.showToastLong(getApplicationContext(), "Incomplete configuration : " + configNames[i] + " not found. See LogCat for details.");
        }
        finish();

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the user-details request is handled. An OK result takes the new email and cell into
        // both the static fields and the forwarded intent before continuing. Any other result,
        // including backing out, returns status "43" to the caller.
        if (requestCode == REQ_CODE_GET_DETAILS) {
            if (resultCode == Activity.RESULT_OK) {
                email = data.getStringExtra("email");
                cell = data.getStringExtra("cell");
                merchantAppIntent.putExtra("email", email);
                merchantAppIntent.putExtra("cell", cell);
                proceedToPaymentOption();
            } else {
                Services.returnToMerchantApp(merchantAppIntent, "43", "User Cancelled Transaction", this);
                finish();
            }
        }
    }
}
