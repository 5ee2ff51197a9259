/*
 * Routes a payment gateway result to the next screen, carrying the incoming extras forward. It
 * copies the launching intent and reads its "mode", "txnStatus" and "debitWallet" extras. When
 * PaymentOptionsSelector.isWallet is set, the choice depends on both success and the debitWallet
 * flag; otherwise it depends only on success, giving status code "0" or "1". Each branch starts
 * exactly one activity and finishes this one, so this screen never shows content.
 */
package com.calrador.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

/**
 * Response handler activity for payment gateway
 */


public class PGResponseHandler extends Activity {

    Intent intent = null;
    String mode = "0";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(Utils.isActivityRecreating(savedInstanceState, this))
            return;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The copy lets extras be added for the next screen without changing the original intent.
        intent = new Intent(getIntent());

        mode = intent.getStringExtra("mode");
        String txnStatus =intent.getStringExtra("txnStatus");
        
        // This is an exact, case-sensitive match, so "success" or a missing status counts as
        // failure.
        final boolean isSuccess = "SUCCESS".equals(txnStatus);

        if (PaymentOptionsSelector.isWallet) {
            if (!isSuccess && "true".equals(intent.getStringExtra("debitWallet"))) {
                intent.setClass(getBaseContext(), WalletResponseHandler.class);
                intent.putExtra("statuscode", "30");
                intent.putExtra("statusmessage", "Wallet TopUp Failed");
                intent.putExtra("paymentStatusMsg", "Wallet TopUp Failed");
                startActivity(intent);
                finish();
            } else if (isSuccess && "true".equals(intent.getStringExtra("debitWallet"))) {
                intent.setClass(getBaseContext(), WalletDebitConfirmation.class);
                startActivity(intent);
                finish();
            } else if(isSuccess &&"false".equals(intent.getStringExtra("debitWallet"))) {
                intent.setClass(getBaseContext(), WalletResponseHandler.class);
                intent.putExtra("statuscode", "0");
                intent.putExtra("paymentStatusMsg", "Payment Successful");
                startActivity(intent);
                finish();
            }else
            {
                intent.setClass(getBaseContext(), WalletResponseHandler.class);
                intent.putExtra("statuscode", "1");
                intent.putExtra("paymentStatusMsg", "Payment Failed");
                startActivity(intent);
                finish();
            }
        }else {

            intent.setClass(getBaseContext(), WalletResponseHandler.class);
            // This repeats the isSuccess test for the non-wallet path.
            if ("SUCCESS".equals(txnStatus)) {
                intent.putExtra("statuscode", "0");
                intent.putExtra("paymentStatusMsg", "Payment Successful");
            }else
            {
                intent.putExtra("statuscode", "1");
                intent.putExtra("paymentStatusMsg", "Payment Failed");
            }

            startActivity(intent);
            finish();
        }
    }

}
