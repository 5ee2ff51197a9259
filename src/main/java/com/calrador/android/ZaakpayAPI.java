/*
 * Collects payment and buyer details from an Intent, asks a server for a checksum on a background
 * task, then builds a form-encoded post body and opens PGWebView with it. request fills the
 * instance fields and starts GetChecksumNew only when Network.isConnected reports a connection.
 * The task's onPreExecute sets the order id and date, doInBackground sanitizes the fields and
 * sends the query, and onPostExecute either extracts the checksum and calls pay, or hands an error
 * back through Services.returnToMerchantApp. openURL reads the same shared fields, so it depends
 * on request and the task having run first.
 */
package com.calrador.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZaakpayAPI {

    private static final String TAG = "ZaakpayAPI";
    String sdkMode;

    private String amount, buyerEmail, buyerPhoneNumber, buyerAddress,
            buyerCity, buyerFirstName, buyerLastName, buyerCountry, buyerState,
            buyerPincode;

    /**
     * These defaults go into the post data unchanged as purpose, productDescription, zpPayOption,
     * txnType and mode; mode is also sent in the wallet query.
     */
    String purpose = "0";
    String purposeDescription = "Recharge";
    String payOption = "3";
    String txnType = "3";
    String mode = "0";
    String checksum;
    /**
     * Sent as the debitorcredit field of the post data.
     */
    String debitOrCredit = "netbanking";
    private String returnUrl;
    /**
     * Written only by sanitizeParams from returnUrl, and used as the return URL when
     * PaymentOptionsSelector.isWallet is true.
     */
    String returnUrlCopy;
    String bankid, date, merchantId, merchantOrderId, phone, ipAddress,
            mkOrderId;
    ProgressDialog dialog;
    private String buyerName;

    public static final String CONNECTION_ERROR = "Please check your internet connectivity and try again.";
    public static final String CONNECTION_ERROR_TITLE = "Connection Error!";

    // Positions within the array returned by Services.restQuery
    final int statusIndex = 0;
    final int balanceIndex = 1;
    final int messageIndex = 2;
    final int versionIndex = 3;

    Activity activity;
    Intent intent;

    int formValid = 0;

    /**
     * Copies the extras into fields; merchantId is looked up from the amount, and buyerName takes
     * only the first name. When there is no connection, the method returns with no task started
     * and no callback made.
     */
    public void request(Intent intent, Activity screen) {
        this.activity = screen;
        this.intent = intent;
        amount = intent.getStringExtra("pgAmount");
        merchantId = PaymentOptionsDecoder
                .getZaakpayMerchantIdForAmount(amount);
        buyerEmail = intent.getStringExtra("buyerEmail");
        buyerPhoneNumber = intent.getStringExtra("buyerPhoneNumber");
        buyerFirstName = intent.getStringExtra("buyerFirstName");
        buyerLastName = intent.getStringExtra("buyerLastName");
        buyerPincode = intent.getStringExtra("buyerPincode");
        buyerCity = intent.getStringExtra("buyerCity");
        buyerAddress = intent.getStringExtra("buyerAddress");
        buyerCountry = intent.getStringExtra("buyerCountry");
        buyerState = intent.getStringExtra("buyerState");
        ipAddress = intent.getStringExtra("merchantIpAddress");
        returnUrl = intent.getStringExtra("returnUrl");
        bankid = intent.getStringExtra("bankid");
        buyerName = buyerFirstName;
        sdkMode = intent.getStringExtra("mode");
        if (Network.isConnected(screen))
            new GetChecksumNew().execute();
    }

    /**
     * Runs the checksum request off the UI thread, while the progress dialog stays up from
     * onPreExecute until onPostExecute.
     */
    private class GetChecksumNew extends AsyncTask<String, Void, Void> {

        String[] response;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(activity, "",
                    "Processing your payment request...", true);
            // Builds the order id from the current time in milliseconds. It is used as txId in the
            // wallet query and as orderId in the wallet post data.
            mkOrderId = new Date().getTime() + "";
            // Set here on the UI thread so it is present when sanitizeParams reads it in
            // doInBackground.
            date = CardUtils.getCurrentDate();
        }

        @Override
        protected Void doInBackground(String... params) {

            // These values come from static fields of CalraDorRequestHandler, which must be
            // populated before this task runs.
            String email = CalraDorRequestHandler.email;
            String mid = CalraDorRequestHandler.mid;
            merchantOrderId = CalraDorRequestHandler.orderid;
            String txnAmount = CalraDorRequestHandler.amount;

            String req = "";

            // Must come before the query is built, so the query and the later post data use the
            // sanitized values. It also derives returnUrlCopy for openURL.
            sanitizeParams();

            // The wallet query sends both the intent amount and txnAmount. The other branch sends
            // txnAmount as amount and adds the currency and the encoded response URL.
            if (PaymentOptionsSelector.isWallet) {
                req = Constants.getServerUrl(sdkMode)
                        + "verifyMobilePaymentData.do?" + "amount=" + amount
                        + "&ipAddr=" + ipAddress + "&date="
                        + CardUtils.getCurrentDate() + "&"
                        + "currency=INR&merchantId=" + merchantId + "&txId="
                        + mkOrderId + "&mode=" + mode + "&"
                        + "codeforrecord=AndroidSDK&userId="+buyerEmail+"&"
                        + "gatewayId=zaakpay&cellNumber="+buyerPhoneNumber+"&email="+email+"&mid="+mid+"&orderid="+merchantOrderId+"&txnAmount="+txnAmount+"&isdesktoporwallet=wallet";
            } else {
                req = CalraDorRequestHandler.checksumUrl + "?amount="
                        + txnAmount + "&ipAddr=" + ipAddress + "&orderid="
                        + merchantOrderId + "&mid=" + merchantId
                        + Utils.getQueryStringToAppend()+"&"+"pgName=Zaakpay&"+"currency=" + CalraDorRequestHandler.currency+"&"+"pgResponseUrl="+CalraDorRequestHandler.encodedPgResponseUrl;
            }

            // The returned array is read by position through statusIndex and messageIndex.
            response = Services.restQuery(req, activity.getApplicationContext());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            // Status is compared case-insensitively. The checksum is whatever follows the first
            // newline, trimmed, so a message "OK\nabc123 " gives "abc123".
            if (response[statusIndex].equalsIgnoreCase("SUCCESS")) {
                // The checksum follows the first line break of the message
                checksum = response[messageIndex].substring(response[messageIndex].indexOf('\n'))
                        .trim();
                pay();
            }
            else {
            	String message=response[messageIndex];
                // With a colon, only the text between the first and second colon is passed back,
                // with newlines removed. For example, "ERR:Bad amount\n" becomes "Bad amount".
                // Otherwise the whole message is passed back, null included.
                if(message!=null && message.contains(":")){
                	String[] messages=message.split(":");
                	      Services.returnToMerchantApp(intent, "1", messages[1].replace("\n", ""), activity);
                }
                else
                	Services.returnToMerchantApp(intent, "1", message, activity);
            }
        }
    }

    private void pay() {
        formValid = 0;
        openURL();
    }

    /**
     * The wallet and non-wallet flows differ only in the orderId and returnUrl they post; every
     * other field comes from the shared state.
     */
    private void openURL() {
        String zpOrderid = "";
        String zpReturnUrl = "";
        if (PaymentOptionsSelector.isWallet) {
            zpOrderid = mkOrderId;
            zpReturnUrl = returnUrlCopy;
        } else {
            zpOrderid = merchantOrderId;
            zpReturnUrl = CalraDorRequestHandler.encodedPgResponseUrl;
        }
        // The result is cast to int, which drops any fractional part before it is sent as amount.
        double amtD = CommonUtils.performArithmeticCalculations(amount, "100",
                3);
        int amtint = (int) amtD;
        // The values are joined as key=value pairs with no encoding here, so they carry whatever
        // sanitizeParams produced. The checksum from the server is included as-is.
        String postdata = "buyerEmail=" + buyerEmail + "&" + "amount" + "="
                + amtint + "&" + "buyerPhoneNumber" + "=" + buyerPhoneNumber
                + "&" + "merchantIpAddress" + "=" + ipAddress + "&"
                + "txnDate" + "=" + date + "&" + "currency" + "=" + CalraDorRequestHandler.currency+"&"
                + "merchantIdentifier" + "=" + merchantId + "&" + "buyerAddress"
                + "=" + buyerAddress + "&" + "buyerCountry" + "=" + buyerCountry
                + "&" + "buyerState" + "=" + buyerState + "&" + "buyerCity"
                + "=" + buyerCity
                + "&" + "buyerFirstName" + "=" + buyerFirstName + "&"
                + "buyerLastName" + "=" + buyerLastName + "&" + "buyerPincode"
                + "=" + buyerPincode + "&" + "zpPayOption" + "=" + payOption
                + "&" + "purpose" + "=" + purpose + "&" + "productDescription"
                + "=" + purposeDescription + "&" + "txnType" + "=" + txnType
                + "&" + "checksum" + "=" + checksum + "&" + "orderId" + "="
                + zpOrderid + "&"
                + "mode" + "=" + mode + "&" + "nameoncard" + "=" + buyerName
                + "&" + "debitorcredit" + "=" + debitOrCredit + "&" + "bankid"
                + "=" + bankid + "&" + "returnUrl" + "=" + zpReturnUrl;

        // Copying the incoming intent carries the merchant's extras through to PGWebView. The
        // target URL comes from its postUrl extra, and SENDER_TO_WALLET defaults to 0 when it is
        // absent.
        Intent intent = new Intent(this.intent);
        intent.setClass(activity.getBaseContext(), PGWebView.class);
        intent.putExtra(Constants.PG_URL_KEY, this.intent.getStringExtra("postUrl"));
        intent.putExtra(Constants.PG_DATA_KEY, postdata);
        intent.putExtra(Constants.SENDER_TO_WALLET, this.intent.getIntExtra(Constants.SENDER_TO_WALLET, 0));
        Utils.print("ZAAK PAY::POST DATA: " + postdata);
        activity.startActivity(intent);
    }

    private static String getCurrentDate() {
        String strDate = null;
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        strDate = sdfDate.format(now);
        return strDate;
    }

    /**
     * Each field is passed through ParamSanitizer and written back in place. returnUrl itself is
     * left as it was, and its URL-specific sanitized form goes to returnUrlCopy instead.
     */
    public void sanitizeParams() {

        buyerEmail = ParamSanitizer.sanitizeParam(buyerEmail);
        amount = ParamSanitizer.sanitizeParam(amount);
        buyerPhoneNumber = ParamSanitizer.sanitizeParam(buyerPhoneNumber);
        ipAddress = ParamSanitizer.sanitizeParam(ipAddress);
        date = ParamSanitizer.sanitizeParam(date);
        merchantId = ParamSanitizer.sanitizeParam(merchantId);
        buyerAddress = ParamSanitizer.sanitizeParam(buyerAddress);
        buyerCountry = ParamSanitizer.sanitizeParam(buyerCountry);
        buyerState = ParamSanitizer.sanitizeParam(buyerState);
        buyerCity = ParamSanitizer.sanitizeParam(buyerCity);
        buyerFirstName = ParamSanitizer.sanitizeParam(buyerFirstName);
        buyerLastName = ParamSanitizer.sanitizeParam(buyerLastName);
        mkOrderId = ParamSanitizer.sanitizeParam(mkOrderId);
        buyerPincode = ParamSanitizer.sanitizeParam(buyerPincode);
        buyerName = ParamSanitizer.sanitizeParam(buyerName);
        merchantOrderId = ParamSanitizer.sanitizeParam(merchantOrderId);
        returnUrlCopy = ParamSanitizer.SanitizeURLParam(returnUrl);
    }
}
