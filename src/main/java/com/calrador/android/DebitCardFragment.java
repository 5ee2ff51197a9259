/*
 * Lists the debit card options from the payment mapping and, when a row is tapped, builds an
 * Intent of payer details for that option. Options whose bank code starts with "CCAVE" get
 * CCAV-named fields and are sent straight to CCAVENUEAPI when a connection exists. All other
 * options are handed to the host activity through DebitCardListener. The payer extras come from
 * the host activity's own Intent. onAttach has to run before onCreateView, because the activity
 * and listener it stores are used in both later steps.
 */
package com.calrador.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calrador.android.model.PaymentsMappingAPIResponse;

public class DebitCardFragment extends Fragment {

    /**
     * Set in onAttach. It serves as the adapter context and as the source Intent whose extras are
     * copied on each click.
     */
    private Activity _activity;
    /**
     * Loaded in onCreateView and read again on every click, so the list rows and the option
     * lookups come from the same mapping.
     */
    private PaymentsMappingAPIResponse.PaymentsMapping paymentsMappingData;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public DebitCardFragment() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host activity does not implement the interface, listener stays null and the
        // non-CCAVE path does nothing.
        if (activity instanceof DebitCardListener) {
            listener = (DebitCardListener) activity;
        }
        _activity = activity;
    }

    DebitCardListener listener;

    interface DebitCardListener {
        void onDebitCardSelected(Intent debitCardDetails);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // When restored from saved state the fragment returns no view and skips loading the
        // mapping, so paymentsMappingData stays null until a fresh creation.
        if (savedInstanceState != null) {
            return null;
        }
        paymentsMappingData = MyApp.getPaymentMapping("");
        View rootView = inflater.inflate(R.layout.activity_debit_cards, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.list_debitcards);
        // The names must come in the same order as getDebitCardMappings, because a tapped row's
        // position is used to look up the mapping at that same order.
        ArrayAdapter<CharSequence> debitCards = new ArrayAdapter(_activity, android.R.layout.simple_list_item_1, PaymentOptionsDecoder.getNames(paymentsMappingData.getDebitCardMappings()));
        list.setAdapter(debitCards);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Always passes false, so the debit card mappings are the ones read.
                goToPaymentGateway(_activity.getIntent(), false, position);
            }
        });
        return rootView;
    }

    /**
     * position is zero-based, while the lookups take position + 1. Tapping the first row (0), for
     * example, asks the decoder for option 1.
     */
    private void goToPaymentGateway(Intent oldIntent, boolean paymentMethodCreditCard, int position) {
        String bankid;
        String postUrl;

        if (paymentMethodCreditCard) {
            bankid = PaymentOptionsDecoder.getBankCodeForPaymentOption(paymentsMappingData.getCreditCardMappings(), position + 1);
            postUrl = PaymentOptionsDecoder.getPGUrlForPaymentOption(paymentsMappingData.getCreditCardMappings(), position + 1);
        } else {
            bankid = PaymentOptionsDecoder.getBankCodeForPaymentOption(paymentsMappingData.getDebitCardMappings(), position + 1);
            postUrl = PaymentOptionsDecoder.getPGUrlForPaymentOption(paymentsMappingData.getDebitCardMappings(), position + 1);
        }

        // A bank code equal to the text "NULL" marks an option with no code, and the tap then does
        // nothing.
        if (bankid.compareTo("NULL") != 0) {
            // CCAvenue bank codes carry the bank id after the ':'
            if (bankid.startsWith("CCAVE")) {
                // Starts from a copy of the host Intent, then adds CCAV-named fields whose values
                // are read from the generic keys. The amount comes from PG_AMOUNT.
                Intent commonIntent = new Intent(oldIntent);
                commonIntent.putExtra(Constants.LABEL_CCAV_MERCHANT, Constants.CCAV_MERCHANT_ID);
                commonIntent.putExtra(Constants.LABEL_CCAV_AMOUNT, oldIntent.getStringExtra(Constants.PG_AMOUNT));
                commonIntent.putExtra(Constants.LABEL_CCAV_EMAIL, oldIntent.getStringExtra(Constants.LABEL_EMAIL));
                commonIntent.putExtra(Constants.LABEL_CCAV_PHONE, oldIntent.getStringExtra(Constants.LABEL_PHONE));
                commonIntent.putExtra(Constants.LABEL_CCAV_ADDRESS, oldIntent.getStringExtra(Constants.LABEL_ADDRESS));
                commonIntent.putExtra(Constants.LABEL_CCAV_CITY, oldIntent.getStringExtra(Constants.LABEL_CITY));
                commonIntent.putExtra(Constants.LABEL_CCAV_STATE, oldIntent.getStringExtra(Constants.LABEL_STATE));
                commonIntent.putExtra(Constants.LABEL_CCAV_COUNTRY, oldIntent.getStringExtra(Constants.LABEL_COUNTRY));
                commonIntent.putExtra(Constants.LABEL_CCAV_PINCODE, oldIntent.getStringExtra(Constants.LABEL_PINCODE));
                commonIntent.putExtra(Constants.LABEL_CCAV_RETURN_URL, oldIntent.getStringExtra(Constants.LABEL_RETURN_URL));
                commonIntent.putExtra(Constants.LABEL_CCAV_PAYOPTION, "NonMoto");
                // Keeps the text after the first ':'. For example, "CCAVE:XYZ" gives "XYZ". With
                // no ':', indexOf returns -1, so the start index is 0 and the whole code is kept.
                commonIntent.putExtra(Constants.LABEL_CCAV_BANK_ID, bankid.substring(bankid.indexOf(":") + 1, bankid.length()));
                commonIntent.putExtra(Constants.LABEL_POST_URL, postUrl);


                // The request is sent only when a connection exists. Otherwise the tap ends with
                // no request and no callback.
                if (Network.isConnected(_activity)) {
                    CCAVENUEAPI ccavenueapi = new CCAVENUEAPI();
                    ccavenueapi.request(commonIntent, _activity);
                }
            } else {
                // The copy already carries the host's extras, so the puts below write the same
                // values back under the same keys. Only LABEL_BANK_ID and LABEL_POST_URL add data
                // from the mapping.
                Intent commonIntent = new Intent(oldIntent);
                commonIntent.putExtra(Constants.PG_AMOUNT, oldIntent.getStringExtra(Constants.PG_AMOUNT));
                commonIntent.putExtra(Constants.LABEL_FNAME, oldIntent.getStringExtra(Constants.LABEL_FNAME));
                commonIntent.putExtra(Constants.LABEL_LNAME, oldIntent.getStringExtra(Constants.LABEL_LNAME));
                commonIntent.putExtra(Constants.LABEL_EMAIL, oldIntent.getStringExtra(Constants.LABEL_EMAIL));
                commonIntent.putExtra(Constants.LABEL_PHONE, oldIntent.getStringExtra(Constants.LABEL_PHONE));
                commonIntent.putExtra(Constants.LABEL_ADDRESS, oldIntent.getStringExtra(Constants.LABEL_ADDRESS));
                commonIntent.putExtra(Constants.LABEL_CITY, oldIntent.getStringExtra(Constants.LABEL_CITY));
                commonIntent.putExtra(Constants.LABEL_STATE, oldIntent.getStringExtra(Constants.LABEL_STATE));
                commonIntent.putExtra(Constants.LABEL_COUNTRY, oldIntent.getStringExtra(Constants.LABEL_COUNTRY));
                commonIntent.putExtra(Constants.LABEL_PINCODE, oldIntent.getStringExtra(Constants.LABEL_PINCODE));
                commonIntent.putExtra(Constants.LABEL_MERCHANT_NAME, oldIntent.getStringExtra(Constants.LABEL_MERCHANT_NAME));
                commonIntent.putExtra(Constants.LABEL_IPADDRESS, oldIntent.getStringExtra(Constants.LABEL_IPADDRESS));
                commonIntent.putExtra(Constants.LABEL_RETURN_URL, oldIntent.getStringExtra(Constants.LABEL_RETURN_URL));
                // Unlike the CCAVE branch, the bank code is passed whole, without cutting at ':'.
                commonIntent.putExtra(Constants.LABEL_BANK_ID, bankid);
                commonIntent.putExtra(Constants.LABEL_POST_URL, postUrl);
                // With no listener attached, the built Intent is dropped.
                if (listener != null)
                    listener.onDebitCardSelected(commonIntent);
            }
        }

    }
}
