/*
 * Runs a direct card payment without showing a card form. On the first resume it checks the card
 * details or saved card id passed in the launching intent. A background task then confirms card
 * payment is enabled, loads and caches the payment mapping, picks the merchant id for the amount,
 * fetches a checksum and an encryption key, and opens PGWebView with an encrypted post body. Data
 * passes between these steps through instance fields and the static CalraDorRequestHandler and
 * PaymentOptionsSelector state, so the steps must run in that order. Every outcome, including a
 * gateway status that arrives later in a new intent, ends in returnToMerchantApp.
 */
package com.calrador.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.calrador.android.model.PaymentsMappingAPIResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;

public class DirectPayActivity extends Activity {

    /**
     * Stored under Constants.SENDER_TO_WALLET in the intent that opens PGWebView, to mark this
     * activity as the sender.
     */
    public static final int SENDER_DIRECT_PAY = 1000;
    private String merchantName;
    private String buyerEmail;
    private String amount;
    /**
     * Buyer fields that start with a value go into the gateway post body as they are unless
     * overwritten; only buyerPhoneNumber is replaced, by the "cell" extra in startPayProcess.
     */
    private String buyerPhoneNumber = "9000000000";
    private String buyerFirstName;
    private String buyerLastName = " ";
    private String buyerAddress = "Delhi";
    private String buyerPincode = "110075";
    private String buyerCity = "Delhi";
    private String buyerState = "Delhi";
    private String buyerCountry = "India";
    /**
     * Device IP from CardUtils; startPayProcess stops with status "98" when it is null.
     */
    String ipAddress;
    String date = null;
    String currency = "INR";
    String merchantId;
    /**
     * First read from the "orderid" extra, then overwritten from CalraDorRequestHandler.orderid
     * and sanitized inside getCheckSum.
     */
    String merchantOrderId;
    private String buyerName;
    private String returnUrl;
    /**
     * URL-sanitized copy of returnUrl, set by sanitizeParams; only the wallet branch of openURL
     * sends it.
     */
    private String returnUrlCopy;
    private static final String purpose = "0";
    private static final String purposeDescription = "Recharge";
    private static final String payOption = "3";
    private static final String txnType = "1";
    private static final String mode = "0";
    /**
     * Current time in milliseconds as text, used as the order id for wallet payments.
     */
    private String mkOrderId;
    /**
     * Null until getCheckSum parses it from the server response.
     */
    String checksum;
    private static final String debitOrCredit = "credit";
    private String cardId;
    private String cvv;
    private String pan;
    private String cardType;
    private String ipAddr = "127.0.0.1";
    private String expiry_month;
    private String expiry_year;
    /**
     * Set by getEncKey and used by openURL to encrypt the CVV, card number and expiry.
     */
    private String encKey;
    String sdkMode;
    private Handler handler;
    ProgressDialog dialog;
    /**
     * True only until the first onResume starts the payment; it is saved with the instance state
     * so a recreated activity does not start a second payment.
     */
    private boolean isFirstResume;
    protected ProgressDialog progressDialog;
    /**
     * Default WebView user agent, read in startPayProcess and sent as a header by getEncKey.
     */
    private String userAgent;

    /** Called when the activity is first created. */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The wallet flag is static, so it is reset on every create and set only when the
        // requested payment method starts with "mw". Later steps choose URLs and request fields
        // from it.
        PaymentOptionsSelector.isWallet = false;

        if(!Utils.isNull(CalraDorRequestHandler.paymentMethod)
                && CalraDorRequestHandler.paymentMethod.startsWith("mw")) {
            PaymentOptionsSelector.isWallet = true;
        }

        // Created on the main thread, so runnables that returnToMerchantApp posts from the
        // background task run on the main thread.
        handler = new Handler();

        Utils.print("DirectPayActivity: onCreate");

        // An intent that already carries txnStatus means the gateway page has finished. closeSDK
        // has then posted the return to the merchant, so onResume must not start a new payment.
        if(closeSDK(getIntent())) {
            // sdk is closing due to payment status
            isFirstResume = false;
        } else {
            // sdk is just opening for the first time
            isFirstResume = true;
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        Utils.print("DirectPayActivity: onSaveInstanceState " + outState);
        // Without this a recreated activity would see the flag's default again.
        outState.putBoolean("FIRST_TIME", isFirstResume);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Utils.print("DirectPayActivity: onRestoreInstanceState " + savedInstanceState);
        // Runs before onResume, so the restored flag decides whether onResume starts a payment.
        isFirstResume = savedInstanceState.getBoolean("FIRST_TIME");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();

        // every other onResume() call happens after the PG page closing
        if (!isFirstResume) {
            return;
        }

        // Cleared before any check, so later resumes, such as the return from PGWebView, do
        // nothing.
        isFirstResume = false;

        // retrieve parameters from calling intent
        String cardNumber = getIntent().getStringExtra("cardNumber");
        String cardExpiry = getIntent().getStringExtra("cardExpiry");
        String cardCVV = getIntent().getStringExtra("cardCVV");
        String cardId = getIntent().getStringExtra("cardId");

        // Only whether the number and CVV were supplied is logged, not their values.
        Utils.print("DirectPayActivity: cardNumber supplied " + !Utils.isNull(cardNumber));
        Utils.print("DirectPayActivity: cardExpiry " + cardExpiry);
        Utils.print("DirectPayActivity: cardCVV supplied " + !Utils.isNull(cardCVV));
        Utils.print("DirectPayActivity: cardID " + cardId);

        // validate params
        boolean usingCardId = false;
        // A saved card id takes priority. A card number is used only if it has 13 to 19 characters
        // and passes CardUtils.validateCardNumber; otherwise both flags stay false and the request
        // ends as invalid.
        boolean cardNumberValid = false;

        if((!Utils.isNull(cardId)) && (cardId.trim().length() > 0)) {
            this.cardId = cardId;
            usingCardId = true;
        } else if(!Utils.isNull(cardNumber) && cardNumber.length() >= 13 && cardNumber.length() <= 19 && CardUtils.validateCardNumber(cardNumber)) {
            pan = cardNumber;
            cardNumberValid = true;
            cardType = CardUtils.detectType(cardNumber);
        }

        // On the saved-card path cardType stays null, so only a typed card number can be treated
        // as Maestro.
        boolean isGuessedMaestro = false;
        Utils.print("DirectPayActivity: cardType " + cardType);

        if("maestro".equalsIgnoreCase(cardType)) {
            isGuessedMaestro = true;
        }

        // for using card ID : CVV is the only param supplied
        // if CVV not supplied, then blank CVV
        boolean cardCvvValid = false;

        // A saved card's CVV counts as valid when it is 3 or 4 digits, or when it is absent, in
        // which case a blank CVV is sent. A CVV that is present but of another length leaves the
        // flag false.
        if(usingCardId) {
            if(!Utils.isNull(cardCVV) && Utils.isNumeric(cardCVV) && (cardCVV.length() == 3 || cardCVV.length() == 4)) {
                this.cvv = cardCVV;
                cardCvvValid = true;
            }

            if(Utils.isNull(cardCVV)) {
                this.cvv = "";
                cardCvvValid = true;
            }
        }

        // A typed card needs a 3- or 4-digit CVV. A missing CVV is accepted only when the number
        // was detected as Maestro.
        if(cardNumberValid) {
            if(!Utils.isNull(cardCVV) && Utils.isNumeric(cardCVV) && (cardCVV.length() == 3 || cardCVV.length() == 4)) {
                cvv = cardCVV;
                cardCvvValid = true;
            }

            if(Utils.isNull(cardCVV) && isGuessedMaestro) {
                cvv = "";
                cardCvvValid = true;
            }
        }

        // card number valid,
        // if card expiry not supplied for maestro,
        // then blank card expiry
        boolean cardExpiryValid = true;

        // Expiry arrives as "month:year" with a two-digit year. Any exception, such as a missing
        // expiry, a missing second part or non-numeric text, marks it invalid.
        try {
            String[] expPieces = cardExpiry.split(":");

            int curYear = Calendar.getInstance().get(Calendar.YEAR) - 2000;
            int expYear = Integer.parseInt(expPieces[1]);
            // deltaYear is 1 for the current year. If curYear is N, then expYear N gives 1, N-1
            // gives 0 and is rejected, and N+29 gives 30, the last year accepted.
            int deltaYear = expYear - curYear + 1;

            if (deltaYear > 0 && deltaYear <= 30) {
                expiry_year = "" + expYear;
                cardExpiryValid &= true;
            } else {
                cardExpiryValid &= false;
            }

            int expMonth = Integer.parseInt(expPieces[0]);

            if(expMonth > 0 && expMonth <= 12) {
                cardExpiryValid &= true;
                expiry_month = "" + expMonth;
            } else {
                cardExpiryValid &= false;
            }

            // Calendar.MONTH counts from 0, hence the +1.
            int curMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

            // Within the current year, a month already past means the card has expired; for
            // example expMonth 3 fails when curMonth is 5.
            if(deltaYear == 1) {
                if(expMonth < curMonth) {
                    cardExpiryValid &= false;
                    expiry_month = "";
                }
            }
        } catch(Exception e) {
            cardExpiryValid &= false;
        }

        // A Maestro card may omit the expiry entirely; this overrides the invalid result set by
        // the exception branch.
        if(Utils.isNull(cardExpiry) && isGuessedMaestro) {
            expiry_month = "";
            expiry_year = "";
            cardExpiryValid = true;
        }

        // A saved card needs only a valid CVV; a typed card needs a valid number, CVV and expiry.
        // Anything else returns status "1" to the merchant.
        if(usingCardId && cardCvvValid) {
            startPayProcess(true);
        } else if(cardNumberValid && cardCvvValid && cardExpiryValid) {
            startPayProcess(false);
        } else {
            returnToMerchantApp("1", "Invalid card details");
        }
    }

    private void startPayProcess(final boolean usingCardId) {
        // The WebView is created only to read the platform's default user agent string.
        WebView webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        userAgent = webSettings.getUserAgentString();

        amount = getIntent().getStringExtra("amount");
        merchantName = getIntent().getStringExtra("Mobikwik");

        boolean amountError = false;

        // The amount must parse, be above zero and have at most two digits after the dot. "10.50"
        // passes (5-2=3) and "10.505" fails (6-2=4, which is more than 3); a null or non-numeric
        // amount throws and also fails.
        try {
            double dAmount = Double.parseDouble(amount);

            if(dAmount<=0) {
                amountError = true;
            }

            int indexOfDot = amount.indexOf(".");

            if (indexOfDot != -1 && amount.length() - indexOfDot > 3) {
                amountError = true;
            }
        } catch(Exception e) {
            amountError = true;
        }

        if(amountError) {
            returnToMerchantApp("1", "Amount must be numeric with max 2 decimal places only");
            return;
        }

        sdkMode = getIntent().getStringExtra("mode");

        buyerEmail = getIntent().getStringExtra("email");
        buyerPhoneNumber = getIntent().getStringExtra("cell");

        // The first name is the part of the email before "@", so "a.b@c" gives "a.b". Without an
        // "@" it stays null.
        if (buyerEmail.contains("@")) {
            buyerFirstName = buyerEmail.substring(0, buyerEmail.indexOf("@"));
        }

        buyerName = buyerFirstName;
        merchantOrderId = getIntent().getStringExtra("orderid");

        ipAddress = CardUtils.getLocalIpAddress();
        date = CardUtils.getCurrentDate();
        mkOrderId = new Date().getTime() + "";

        if (ipAddress == null) {
            returnToMerchantApp("98", "User Internet not working");
            return;
        }

        // Wallet payments return through a server URL that carries the buyer, merchant id, order
        // and amount as query parameters. Card payments use the merchant's response URL.
        if (PaymentOptionsSelector.isWallet) {
            String mid = getIntent().getStringExtra("mid");
            returnUrl = Constants.getServerUrl(sdkMode) + "mobilePaymentResponse.do";
            returnUrl = returnUrl + "?userId=" + ParamSanitizer.SanitizeURLParam(buyerEmail) + "&param1=" + mid + "&param2=" + ParamSanitizer.SanitizeURLParam(merchantOrderId) + "&param3=" + amount + "&version=4";
        } else {
            returnUrl = CalraDorRequestHandler.pgResponseUrl;
        }

        AsyncTask<Void, String, Void> task = new AsyncTask<Void, String, Void>() {
            // Shows a progress dialog while the network steps run; onPostExecute closes it.
            protected void onPreExecute() {
                progressDialog = ProgressDialog.show(DirectPayActivity.this, "", "Processing...", true);
            }

            // Each failing step has already called returnToMerchantApp, so returning null just
            // ends the task. merchantId must be set before getCheckSum sends and sanitizes it, and
            // encKey must be set before openURL encrypts the card fields.
            @Override protected Void doInBackground(Void... params) {
                checksum = null;
                encKey = null;

                // Wallet payments skip the enabled-options request.
                boolean isPaymentEnabled = PaymentOptionsSelector.isWallet || isCardPaymentEnabled();

                Utils.print("DirectPayActivity: doInBackground cardPaymentEnabled = " + isPaymentEnabled);

                if(!isPaymentEnabled) {
                    return null;
                }

                // The mapping is cached in MyApp and fetched only when absent; openURL reads the
                // post URL from it.
                if(MyApp.getPaymentMapping("")==null) {
                    boolean isPaymentMappingSuccess = getPaymentMapping();

                    Utils.print("DirectPayActivity: doInBackground paymentMapping = "
                        + isPaymentMappingSuccess);

                    if(!isPaymentMappingSuccess) {
                        return null;
                    }
                }

                merchantId = PaymentOptionsDecoder.getZaakpayMerchantIdForAmount(amount);

                boolean isCheckSumSuccess = getCheckSum();
                Utils.print("DirectPayActivity: doInBackground checkSumSuccess = "
                        + isCheckSumSuccess);

                if (!isCheckSumSuccess) {
                    return null;
                }

                boolean isEncKeySuccess = getEncKey();
                Utils.print("DirectPayActivity: doInBackground encKeySuccess = "
                        + isEncKeySuccess);

                if (!isEncKeySuccess) {
                    return null;
                }

                openURL(usingCardId);
                return null;
            }

            protected void onPostExecute(Void result) {
                // Runs after both success and failure, so the dialog never stays open.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
            }
        };

        // Without a connection the task never runs and the merchant gets status "98".
        if (Network.isConnected(DirectPayActivity.this)) {
            task.execute();
        } else {
            returnToMerchantApp("98", "User Internet not working");
        }
    }

    /**
     * Runs on the background thread. It reads only the first line of the response, which must
     * begin with "var key", and takes the text between its first two single quotes; for example
     * "var key = 'k1';" yields "k1".
     */
    protected boolean getEncKey() {
        String encKey = null;
        HttpURLConnection con = null;

        try {
            URL url = new URL("https://api.zaakpay.com/zaakpay.js");
            Utils.print("DirectPayActivity: GET ENC KEY :" + url.toExternalForm());

            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("User-Agent", userAgent);

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    con.getInputStream()));
            String decodedString = in.readLine();
            in.close();

            if(decodedString!=null
                    && decodedString.trim().length()!=0
                    && decodedString.trim().startsWith("var key")) {
                int firstQuote = decodedString.indexOf("'");
                int secondQuote = decodedString.indexOf("'", firstQuote+1);
                encKey = decodedString.substring(firstQuote+1, secondQuote);
            } else {
                returnToMerchantApp("99", "Unexpected Error");
                return false;
            }
        } catch (IOException e) {
            // Errors are only printed; encKey then stays null and the check below reports status
            // "99".
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        Utils.print("DirectPayActivity: GET ENC KEY :" + encKey);

        // A null or blank key ends the payment in the same way as a malformed line.
        if(Utils.isNull(encKey)) {
            returnToMerchantApp("99", "Unexpected Error");
            return false;
        }

        this.encKey = encKey;
        return true;
    }

    /**
     * Builds the request from the static CalraDorRequestHandler values and the sanitized fields,
     * then asks the server for a checksum. Calling sanitizeParams here also sets returnUrlCopy, so
     * getCheckSum must run before openURL.
     */
    protected boolean getCheckSum() {
        String email = CalraDorRequestHandler.email;
        String mid = CalraDorRequestHandler.mid;
        merchantOrderId = CalraDorRequestHandler.orderid;
        String txnAmount = CalraDorRequestHandler.amount;

        sanitizeParams();

        String req = "";
        // The wallet request sends the activity's own amount, mkOrderId as txId and the buyer
        // details. The card request sends the handler's amount, the merchant order id and the
        // encoded response URL.
        if (PaymentOptionsSelector.isWallet) {
            req = Constants.getServerUrl(sdkMode)
                    + "verifyMobilePaymentData.do" + "?amount=" + amount + "&"
                    + "ipAddr" + "=" + ipAddress
                    + "&date=" + CardUtils.getCurrentDate()
                    + "&currency=INR"
                    + "&merchantId=" + merchantId
                    + "&txId" + "=" + mkOrderId
                    + "&mode=" + "0"
                    + "&codeforrecord=AndroidSDK"
                    + "&userId" + "=" + buyerEmail + "&"
                    + "gatewayId=zaakpay"
                    + "&cellNumber" + "=" + buyerPhoneNumber + "&"
                    + "email" + "=" + email + "&"
                    + "mid" + "=" + mid  + "&"
                    + "orderid"  + "=" + merchantOrderId + "&"
                    + "txnAmount"  + "=" + txnAmount + "&"
                    + "isdesktoporwallet"  + "=" + "wallet";

        } else {
            req = CalraDorRequestHandler.checksumUrl + "?" +
                    "amount" + "=" + txnAmount + "&"
                    + "ipAddr" + "=" + ipAddress + "&"
                    + "orderid" + "=" + merchantOrderId + "&"
                    + "mid" + "=" + merchantId
                    + Utils.getQueryStringToAppend()
                    + "&pgName=Zaakpay"   + "&"
                    + "currency"  + "=" + CalraDorRequestHandler.currency + "&"
                    + "pgResponseUrl" + "="
                    + CalraDorRequestHandler.encodedPgResponseUrl;
        }

        // The status and message sit in the returned array at Constants.statusIndex and
        // Constants.messageIndex.
        String[] response = Services.restQuery(req, getApplicationContext());

        if(response[Constants.statusIndex].equalsIgnoreCase("SUCCESS")) {
            // The checksum is the text after the first newline, trimmed; for example "OK\nabc"
            // gives "abc".
            this.checksum = response[Constants.messageIndex].substring(response[Constants.messageIndex].indexOf('\n')).trim();
        } else {
            String responseMessage = response[Constants.messageIndex];

            // A message containing ":" is passed on with its newlines removed; any other message
            // gets a "Failure: " prefix. The status code here is "FAILURE", not a number.
            if (responseMessage != null && responseMessage.contains(":")) {
                returnToMerchantApp("FAILURE", responseMessage.replace("\n", ""));
            } else {
                returnToMerchantApp("FAILURE", "Failure: " + response[Constants.messageIndex]);
            }

            return false;
        }

        return true;
    }

    protected boolean getPaymentMapping() {
        String req = Constants.getServerUrl(CalraDorRequestHandler.mode)
                + "bankMapping.do"
                + "?ver=" + "2"
                + "&clientId=" + "3";

        if(!PaymentOptionsSelector.isWallet) {
            // sellerId is added only for card payments.
            req += ("&sellerId" + "=" + CalraDorRequestHandler.mid);
        }

        String apiResponse = Services.restRawQuery(req);

        // A null or empty response is reported as no internet, status "98".
        if(Utils.isNull(apiResponse)) {
            returnToMerchantApp("98", "User Internet not working");
            return false;
        }

        PaymentsMappingAPIResponse apiresponse = null;
        Gson gson = new Gson();

        try {
            apiresponse = gson.fromJson(apiResponse, PaymentsMappingAPIResponse.class);
        } catch(Exception e) {
            e.printStackTrace();
            returnToMerchantApp("99", "Unexpected Error");
            return false;
        }

        // JSON that parses but carries a failure flag ends with status "99".
        if (apiresponse.isFailure()) {
            returnToMerchantApp("99", "Unexpected Error");
            return false;
        }

        // Only the first data entry is stored, and only if no mapping is cached yet, so an
        // existing cached mapping is never replaced.
        if(MyApp.getPaymentMapping("")==null) {
            MyApp.setPaymentMapping(PaymentOptionsSelector.isWallet, apiresponse.getData()[0], "");
        }

        return true;
    }

    /**
     * Hit get enabled options API to check whether card payment
     * is enabled for the merchant.
     *
     * @return true if credit or debit card payment is enabled
     */
    protected boolean isCardPaymentEnabled() {
        // The check is a substring test on the raw response: any "cc" or "dc" anywhere in it
        // counts as enabled.
        String mid  = CalraDorRequestHandler.mid;
        String mode = CalraDorRequestHandler.mode;
        String req  = Constants.getServerUrl(mode) + "merchantTxn.do?action=getEnabledOptionsList"
                           + "&mid" + "=" + mid;

        String result = Services.restRawQuery(req);

        if(Utils.isNull(result)) {
            returnToMerchantApp("98", "User Internet not working");
            return false;
        }

        if(!result.contains("cc") && !result.contains("dc")) {
            returnToMerchantApp("99", "Invalid payment option");
            return false;
        }

        return true;
    }

    /**
     * Posts to the main-thread handler, so the background task can call it. The target class comes
     * from the "redirecturl" extra and is resolved within this app's package. Order id and amount
     * are copied from the launching intent, not from the sanitized fields, and finish() closes
     * this activity once the merchant screen has started.
     */
    private void returnToMerchantApp(final String statusCodeFinal, final String statusMessageFinal) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String redirecturl = getIntent().getStringExtra("redirecturl");
                Intent returnIntent = new Intent();
                returnIntent.putExtra("orderid", getIntent().getStringExtra("orderid"));
                returnIntent.putExtra("statuscode", statusCodeFinal);
                returnIntent.putExtra("statusmessage", statusMessageFinal);
                returnIntent.putExtra("amount", getIntent().getStringExtra("amount"));
                returnIntent.setClassName(getApplicationContext().getPackageName(), redirecturl);
                startActivity(returnIntent);
                finish();
            }
        });
    }

    /**
     * Needs encKey, checksum, merchantId and returnUrlCopy, all set earlier by the background
     * task.
     */
    private void openURL(boolean usingCardId) {

        Utils.print("DirectPayActivity: openURL >> Using Card ID " + usingCardId);

        // The post URL comes from the credit card entries of the cached mapping, looked up with
        // option 1.
        String postUrl = PaymentOptionsDecoder.getPGUrlForPaymentOption(
                MyApp.getPaymentMapping("").getCreditCardMappings(),
                1);

        // The CVV is encrypted even when it is blank.
        cvv = CardUtils.encryptField(cvv, encKey);

        String zpOrderid;
        String zpReturnUrl;

        // Wallet payments use the generated order id and the sanitized return URL; card payments
        // use the merchant's order id and the encoded response URL.
        if(PaymentOptionsSelector.isWallet) {
            zpOrderid = mkOrderId;
            zpReturnUrl = returnUrlCopy;
        } else {
            zpOrderid = merchantOrderId;
            zpReturnUrl = CalraDorRequestHandler.encodedPgResponseUrl;
        }

        // The amount goes through CommonUtils with "100", and the result is cast to int, which
        // drops any fraction.
        double amtD  = CommonUtils.performArithmeticCalculations(amount, "100", 3);
        int    amtint = (int) amtD;
        // Without a "nameoncard" extra, the name falls back to the part of the email before "@".
        String name = Utils.isNull(getIntent().getStringExtra("nameoncard")) ? buyerName : getIntent().getStringExtra("nameoncard");

        // The body is key=value pairs joined by "&", filled from the fields that sanitizeParams
        // has already processed.
        String postdata = "buyerEmail"   + "=" + buyerEmail  + "&" +
                "amount"             + "=" + amtint        + "&" +
                "buyerPhoneNumber" + "=" + buyerPhoneNumber   + "&" +
                "merchantIpAddress" + "=" + ipAddress + "&" +
                "txnDate"            + "=" + date + "&" +
                "currency"            + "=" + CalraDorRequestHandler.currency + "&" +
                "merchantIdentifier" + "=" + merchantId + "&" +
                "buyerAddress"      + "=" + buyerAddress + "&" +
                "buyerCountry"      + "=" + buyerCountry + "&" +
                "buyerState"        + "=" + buyerState + "&" +
                "buyerCity"         + "=" + buyerCity + "&" +
                "buyerFirstName"    + "=" + buyerFirstName + "&" +
                "buyerLastName"     + "=" + buyerLastName + "&" +
                "buyerPincode"      + "=" + buyerPincode + "&" +
                "zpPayOption" + "=" + payOption + "&" +
                "purpose"                + "=" + purpose + "&" +
                "productDescription"    + "=" + purposeDescription + "&" +
                "txnType"				+ "=" + txnType   + "&" +
                "checksum"                + "=" + checksum + "&" +
                "orderId"       + "=" + zpOrderid + "&" +
                "mode"                   + "=" + mode + "&" +
                "nameoncard"           + "=" + name + "&" +
                "debitorcredit"           + "=" + debitOrCredit;

        // For a typed card, the number and both expiry parts are encrypted, while the detected
        // card type is sent as it is.
        if(!usingCardId) {
            pan = CardUtils.encryptField(pan, encKey);

            expiry_month = CardUtils.encryptField(expiry_month, encKey);
            expiry_year = CardUtils.encryptField(expiry_year, encKey);

            postdata += ("&" + "encrypted_pan" + "=" + pan + "&" +
                    "card" + "=" + cardType + "&" +
                    "encrypted_expiry_month" + "=" + expiry_month + "&" +
                    "encrypted_expiry_year" + "=" + expiry_year);

            // saveCard is added only when the extra is exactly "true".
            if("true".equals(getIntent().getStringExtra("saveCard"))) {
                postdata += "&saveCard=true";
            }
        } else {
            // A saved card sends only its id in place of number and expiry.
            postdata += ("&" + "cardId" + "=" + cardId);
        }

        // Both card paths end the body with the encrypted CVV, showMobile and the return URL.
        postdata += ("&" + "encryptedcvv" + "=" + cvv + "&" +
                "showMobile" + "=" + "true&" +
                "returnUrl" + "=" + zpReturnUrl);

        // Copying the launching intent passes all its extras on to PGWebView. This activity is not
        // finished here; closeSDK handles the status when it arrives in a later intent.
        Intent intent = new Intent(getIntent());
        intent.setClass(getBaseContext(), PGWebView.class);
        intent.putExtra(Constants.PG_URL_KEY, postUrl);
        intent.putExtra(Constants.PG_DATA_KEY, postdata);
        intent.putExtra(Constants.SENDER_TO_WALLET, SENDER_DIRECT_PAY);
        startActivity(intent);

        Utils.print("DirectPayActivity: openURL >> " + postUrl);
    }

    /**
     * Runs inside getCheckSum, before the post body is built. returnUrl keeps its value, and its
     * URL-sanitized form goes to returnUrlCopy.
     */
    public void sanitizeParams() {
        buyerEmail           = ParamSanitizer.sanitizeParam(buyerEmail);
        amount               = ParamSanitizer.sanitizeParam(amount);
        buyerPhoneNumber     = ParamSanitizer.sanitizeParam(buyerPhoneNumber);
        ipAddress            = ParamSanitizer.sanitizeParam(ipAddress);
        date                 = ParamSanitizer.sanitizeParam(date);
        merchantId           = ParamSanitizer.sanitizeParam(merchantId);
        buyerAddress         = ParamSanitizer.sanitizeParam(buyerAddress);
        buyerCountry         = ParamSanitizer.sanitizeParam(buyerCountry);
        buyerState           = ParamSanitizer.sanitizeParam(buyerState);
        buyerCity            = ParamSanitizer.sanitizeParam(buyerCity);
        buyerFirstName       = ParamSanitizer.sanitizeParam(buyerFirstName);
        buyerLastName        = ParamSanitizer.sanitizeParam(buyerLastName);
        buyerPincode         = ParamSanitizer.sanitizeParam(buyerPincode);
        buyerName            = ParamSanitizer.sanitizeParam(buyerName);
        merchantOrderId      = ParamSanitizer.sanitizeParam(merchantOrderId);
        returnUrlCopy        = ParamSanitizer.SanitizeURLParam(returnUrl);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utils.print("DirectPayActivity: onNewIntent");
        // A result delivered to the running activity ends the SDK in the same way as one that
        // arrives in onCreate; intents without txnStatus are ignored.
        closeSDK(intent);
    }

    /**
     * Returns false and does nothing when there is no status. Only the exact, case-sensitive
     * "SUCCESS" maps to "0", and any other status maps to "1"; the message is passed on as
     * received.
     */
    private boolean closeSDK(Intent intent) {
        String zpTranStatus = intent.getStringExtra("txnStatus");

        if(Utils.isNull(zpTranStatus)) {
            return false;
        }

        String statusCode;

        if("SUCCESS".equals(zpTranStatus)) {
            statusCode = "0";
        } else {
            statusCode = "1";
        }

        String statusMessage = intent.getStringExtra("paymentStatusMsg");
        returnToMerchantApp(statusCode, statusMessage);
        return true;
    }

}
