/*
 * Shows the payment result to the user from the launching intent's extras, rendering the two
 * message extras as HTML and prefixing the two amounts with "Rs. ". The debit-to-merchant note is
 * hidden when WalletRequestHandler.debitWallet is "true". The Continue button hands the same
 * intent on to AddBalance, and back presses are passed to Utils.backPressed.
 */
package com.calrador.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * Activity to show payment status to user
 *
 */

public class PGPaymentConfirmation extends Activity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When Utils reports a recreation, onCreate stops before any layout is set.
        if(Utils.isActivityRecreating(savedInstanceState, this))
            return;

        // Must run before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pg_payment_confirmation);
        Utils.configHeaderAndFooter(this, "Payment Status");
        Intent intent = getIntent();
        TextView userMsg = (TextView) findViewById(R.id.UsrMsg);
        userMsg.setText(Html.fromHtml(intent.getStringExtra("userMsg")));
        TextView walletBal = (TextView) findViewById(R.id.walletBalAmt);
        // The amount is shown exactly as passed, with no number formatting.
        walletBal.setText("Rs. " + intent.getStringExtra("walletBalance"));
        TextView orderAmount = (TextView) findViewById(R.id.orderValueAmount);
        orderAmount.setText("Rs. " + intent.getStringExtra("amount"));
        TextView addMoneyMsg = (TextView) findViewById(R.id.addAmountMsg);
        addMoneyMsg.setText(Html.fromHtml(intent.getStringExtra("addMoneyMsg")));

        // The comparison ignores case, so "TRUE" also hides the note.
        if("true".equalsIgnoreCase(WalletRequestHandler.debitWallet))
            findViewById(R.id.txtDebitToMerchant).setVisibility(View.GONE);
    }

    /**
     * Forwards the current payment details to AddBalance and closes this screen
     *
     * @param v the clicked Continue button
     */
    public void confPayment(View v) {
        Intent intent=getIntent();
        // Reusing the received intent passes every extra on to AddBalance; only the target class
        // changes.
        intent.setClass( getBaseContext(), AddBalance.class);
        startActivity(intent);
        // Finishing removes this screen from the back stack, so Back from AddBalance skips it.
        finish();
    }

    @Override
    public void onBackPressed() {
        Utils.backPressed(this);
    }
}
