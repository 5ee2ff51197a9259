/*
 * Holds the shared string keys, server addresses, status values, limits and message text for the
 * payment package, so that every class reads and writes intent extras and request fields under the
 * same names. Most fields are compile-time constants. Several are public static and not final, so
 * any code in the package can reassign them at run time. The one method, getServerUrl, turns a
 * mode string into the base address of the test or production server.
 */
package com.calrador.android;

public class Constants
{
    /**
     * name of configuration file to manage app configs
     */
    public static final String CONFIG_FILE_NAME = "config_payment_sdk";

    /**
     * strings used commonly to send properties to zaakpay
     */
    public static final String LABEL_EMAIL = "buyerEmail", LABEL_NAME = "nameoncard", LABEL_ZP_AMOUNT = "amount", LABEL_PHONE = "buyerPhoneNumber", LABEL_IPADDRESS = "merchantIpAddress", LABEL_DATE = "txnDate", LABEL_CURRENCY = "currency",
            LABEL_MERCHANT = "merchantIdentifier", LABEL_ORDERID = "orderId", LABEL_FNAME = "buyerFirstName", LABEL_LNAME = "buyerLastName", LABEL_ADDRESS = "buyerAddress", LABEL_CITY = "buyerCity",
            LABEL_STATE = "buyerState", LABEL_COUNTRY = "buyerCountry", LABEL_PINCODE = "buyerPincode", LABEL_PAYOPTION = "zpPayOption", LABEL_MODE = "mode", LABEL_PURPOSE = "purpose", LABEL_PURPOSE_DESC = "productDescription",
            LABEL_TXN_TYPE = "txnType", LABEL_CHECKSUM = "checksum", LABEL_DEBIT_CREDIT = "debitorcredit", LABEL_PAN = "encrypted_pan", LABEL_CARD_TYPE = "card", LABEL_CVV = "encryptedcvv",
            LABEL_EXPIRY_MONTH = "encrypted_expiry_month", LABEL_EXPIRY_YEAR = "encrypted_expiry_year", LABEL_MERCHANT_NAME = "Mobikwik", LABEL_BANK_ID = "bankid";

    /**
     * Card type values are all lower case, so any comparison against them has to use the same
     * case.
     */
    public static final String CARD_TYPE_VISA = "visa", CARD_TYPE_MC = "mastercard", CARD_TYPE_DINERS = "diners", CARD_TYPE_DISCOVER = "discover", CARD_TYPE_MAESTRO = "maestro", CARD_TYPE_AMEX = "amex";
    /**
     * This is display text for a card that does not match a type, not a type key like the values
     * above.
     */
    public static final String CARD_TYPE_UNSUPPORTED = "Unsupported Card";
    /**
     * Return url sent to zaakpay
     */

    public static final String LABEL_RETURN_URL = "returnUrl";
    /**
     * The title and the description are a pair, worded as a yes/no question about cancelling the
     * transaction.
     */
    public static final String QUIT_PAYMENT_FLOW_TITLE = "Quit Payment?";
    public static final String QUIT_PAYMENT_FLOW_DESC = "Press YES if you want to cancel your transaction.";


    /*
     * Action names sent to the server
     */
    static final String ACTION_GET_OTP = "getotp",
            ACTION_VERIFY_OTP = "verifyotp",
            ACTION_VERIFY_PASSWORD = "verifyPassword",
            ACTION_CHECK_USER = "checkuser",
            ACTION_VALIDATE_PARAMS = "validatesdkparams",
            ACTION_DEBIT_WALLET = "debit",
            ACTION_CANCEL_TXN = "cancelTxn",
            ACTION_FETCH_CARD = "fetchCard";

    /**
     * Status values are all strings, including SUCCESS_CODE "0" and the LOGIN_CASE values "1" to
     * "5", so they must be compared with equals, not as numbers.
     */
    static final String SUCCESS = "SUCCESS",
            SUCCESS_CODE = "0",
            FAILURE = "FAILURE",
            TRUE = "true",
            FALSE = "false",
            YES = "yes",
            CONVERTED_TO_SEMICLOSED = "converted",
            LOGIN_CASE_1 = "1",
            LOGIN_CASE_2 = "2",
            LOGIN_CASE_3 = "3",
            LOGIN_CASE_4 = "4",
            LOGIN_CASE_5 = "5";

    /**
     * NAME_ON_CARD has the same value as LABEL_NAME, "nameoncard", so both constants read and
     * write the same extra.
     */
    static final String RETURN_INTENT = "intentReturn", CARD_NUMBER = "cardNumber", CARD_EXPIRY = "cardExpiry", CARD_CVV = "cardCVV", CARD_ID = "cardId", SAVE_CARD = "saveCard", NAME_ON_CARD = "nameoncard",
            ALLOW_MIXED_CONTENT = "allowMixedContent", SAVE_CARD_BY_DEFAULT = "saveCardByDefault", DISABLE_CONNECTION_CHECK = "disableConnectionCheck";
    /**
     * This field is not final, so its value can be changed at run time, unlike the keys around it.
     */
    static String FETCH_SAVED_CARD_URL = "fetchSavedCardUrl";
    static final String PAYMENT_OPTION = "paymentOption", SECONDARY_CELL = "secondaryCell",  SECONDARY_EMAIL = "secondaryEmail", EMAIL_TO_BLOCK = "emailToBlock",
            EMAIL_FOR_NEW_ACCOUNT = "emailForNewAccount", DATA_EXTRA = "extraData", EMAIL = "email", PASSWORD = "password", OTP = "otp", TOKEN = "token", ACTION = "action", URL = "url";
    /**
     * AMOUNT shares the value "amount" with LABEL_ZP_AMOUNT. PG_AMOUNT is a separate key, and
     * DebitCardFragment reads the payment amount from it on both of its gateway paths.
     */
    public static final String AMOUNT = "amount", PG_AMOUNT = "pgAmount";
    static final String MID = "mid", CELL = "cell", PRIMARY_CELL = "primaryCell", ORDERID = "orderid", STATUS_CODE = "statuscode", STATUS_MSG = "statusmessage", WALLET_BALANCE = "walletBalance",
            MERCHANT_NAME = "merchantname";
    /**
     * SDK_MODE and CURRENCY hold the same values as LABEL_MODE and LABEL_CURRENCY, so either name
     * reaches the same extra.
     */
    public static final String USER_MSG = "userMsg", ADD_MONEY_MSG = "addMoneyMsg", DEBIT_WALLET = "debitWallet", SDK_MODE = "mode", REDIRECT_URL = "redirecturl", TXN_STATUS = "txnStatus",
            PAYMENT_STATUS_MSG = "paymentStatusMsg", REQUEST_ID = "requestid", EXTRA_PARAM_STRING = "extraParamString", CURRENCY = "currency";

    static final String CHECKSUM_URL = "checksumUrl", PG_RESPONSE_URL = "pgResponseUrl";


    /*
     * Key for the SDK sign
     */
    static final String SDK_SIGN = "sdksign";

    /**
     * Server addresses and shared preference keys
     */
    static final String ZAAKPAY_SERVER_ADDRESS = "https://api.zaakpay.com",
            ZAAKPAY_API_URL = "https://api.zaakpay.com/transactD",
            MOBIKWIK_URL_PROD_SERVER = "https://www.mobikwik.com/",
            MOBIKWIK_URL_TEST_SERVER = "https://test.mobikwik.com/mobikwik/",
            MOBIKWIK_URL_TEST_SERVER_IP = "test.mobikwik.com",
            MOBIKWIK_SHARED_PREF = "MK_SHARED_PREF",
            MOBIKWIK_TOKEN = "MKTOKEN_",
            MOBIKWIK_REQUEST_ID = "MK_REQID";


    /*
       Following identifier/Labels are meant for CCAVENUE Integrations
	 */

    static final String

            LABEL_CCAV_EMAIL = "billing_cust_email",
            LABEL_CCAV_NAME = "billing_cust_name",
            LABEL_CCAV_AMOUNT = "Amount",
            LABEL_CCAV_PHONE = "billing_cust_tel",
            LABEL_CCAV_MERCHANT = "Merchant_Id",
            LABEL_CCAV_ORDERID = "Order_Id",
            LABEL_CCAV_ADDRESS = "billing_cust_address",
            LABEL_CCAV_CITY = "billing_cust_city",
            LABEL_CCAV_STATE = "billing_cust_state",
            LABEL_CCAV_COUNTRY = "billing_cust_country",
            LABEL_CCAV_PINCODE = "billing_zip_code",
            LABEL_CCAV_PAYOPTION = "cardOption",
            LABEL_CCAV_BANK_ID = "netBankingCards",
            LABEL_CCAV_DEBIT_BANK_ID = "NonMotoCardType",
            LABEL_CCAV_PURPOSE_DESC = "billing_cust_notes",
            LABEL_CCAV_CHECKSUM = "Checksum",
            CCAV_API_URL = "https://www.ccavenue.com/servlet/new_txn.PaymentIntegration",
            CCAV_MERCHANT_ID = "YOUR_CCAV_MERCHANT_ID",
            LABEL_CCAV_RETURN_URL = "Redirect_Url";

    /**
     * These are public static and not final. NETBANKING_CODE is "bankId", which differs only in
     * case from LABEL_BANK_ID "bankid", so the two name different extras.
     */
    public static String AMOUNTTOADD = "amountToAdd", SENDER_TO_WALLET = "senderToWallet", NETBANKING_CODE = "bankId";
    /**
     * DebitCardFragment stores the gateway post URL under this key on both of its branches.
     */
    public static final String LABEL_POST_URL = "postUrl";



    /**
     * Four consecutive positions, 0 through 3, named for status, balance, message and transaction
     * id, so each field has its own slot.
     */
    public static final int statusIndex = 0;
    public static final int balanceIndex = 1;
    public static final int messageIndex = 2;
    public static final int transactionIDIndex = 3;
    public static final String CONNECTION_ERROR = "No Connection available";
    public static final String CONNECTION_ERROR_DATA = "No internet access";
    public static final String CONNECTION_TIMED_OUT = "Connection timed out";

    /**
     * The version fragment starts with '?', so it must come first, and the client id fragments
     * start with '&', so they follow it: base + "?ver=2" + "&clientId=3".
     */
    public static final String CODE_PAYMENT_MAPPING_VERSION = "?ver=2";
    public static final String CODE_OFFERS_LISTING_CLIENT_ID = "&clientId=3";
    public static final String CODE_PAYMENT_MAPPING_CLIENT_ID = "&clientId=3";



    /**
     * The amount bounds are whole numbers from 5 to 50000, and the unit is not fixed here.
     */
    public static final String GENERIC_ERROR = "Something went bad. Please try again later.";
    public static final int GLOBAL_MAX_AMOUNT = 50000;
    public static final int GLOBAL_MIN_AMOUNT = 5;

    /**
     * Sender codes run from 0 to 6, then jump to 11 for offers, so the values 7 to 10 are not
     * assigned here. None of these are final.
     */
    public static int SENDER_TO_WALLET_HOME = 0;
    public static int SENDER_TO_WALLET_RECHARGE = 1;
    public static int SENDER_TO_WALLET_BILLER_LANDLINE = 2;
    public static int SENDER_TO_WALLET_BILLER_ELECTRICITY = 3;
    public static int SENDER_TO_WALLET_BILLER_GAS = 4;
    public static int SENDER_TO_WALLET_BILLER_INSURANCE = 5;
    public static int SENDER_TO_WALLET_BROWSE_PLANS = 6;
    public static int SENDER_TO_WALLET_OFFERS = 11;

    public static int CALL_TO_OTPLOGIN = 1;

    /**
     * PG_URL_KEY has the same value as URL, and PG_RETURN_URL_KEY has the same value as
     * LABEL_RETURN_URL.
     */
    public static String

            INSUFF_BALANCE_TITLE = "Insufficient balance",
            PG_URL_KEY = "url",
            PG_DATA_KEY = "postdata",
            PG_RETURN_URL_KEY = "returnUrl";


    /**
     * Modes are the strings "0" for test and "1" for live, not ints.
     */
    public static String MODE_TEST = "0";
    public static String MODE_LIVE = "1";

    /**
     * Returns the test server only when mode equals MODE_TEST. Any other value, including "1" and
     * null, gives the production address. Calling equals on the constant means a null mode returns
     * false instead of throwing.
     */
    public static String getServerUrl(String mode) {
        if (MODE_TEST.equals(mode)) {

            return MOBIKWIK_URL_TEST_SERVER;
        } else {
            return MOBIKWIK_URL_PROD_SERVER;
        }

    }

    /**
     * A ready-made reply whose keys match STATUS_CODE, STATUS_MSG, WALLET_BALANCE, TOKEN, EMAIL
     * and CELL, so code that reads those keys finds status code "98", zero amounts and empty user
     * fields.
     */
    public static String JSON_RESPONSE_NET_FAILURE = "{\"body\":{\"amount\":\"0\",\"walletBalance\":\"0\",\"token\":\"\",\"email\":\"\",\"cell\":\"\",\"isNewUser\":\"\"},\"statuscode\":\"98\",\"statusmessage\":\"User Internet Not Working\"}";

    static final int BLUR_ALPHA_VALUE = 75;

    /**
     * Being static final, this switch cannot be turned on at run time and is always false.
     */
    public static final boolean SHOW_LOG = false;
    /**
     * Each marker is a distinct two-letter token between @@ pairs, so replacing one marker never
     * touches another.
     */
    public static final String PLACEHOLDER_EMAIL = "@@ee@@";
	public static final String PLACEHOLDER_AMOUNT = "@@rr@@";
    public static final String PLACEHOLDER_MOBILE = "@@mm@@";
    public static final String PLACEHOLDER_MERCHANT_NAME = "@@nn@@";
    public static final String LABEL_PAYMENT_METHOD_CREDIT_CARD = "methodIsCredit";

}
