/*
 * Collects an email address and a mobile number and returns them to the caller as "email" and
 * "cell" extras with RESULT_OK. Values from the starting intent that pass validation are prefilled
 * and locked, and focus moves to the other field. Clicking OK checks both fields again and
 * finishes only when both are valid.
 */
package com.calrador.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

public class GetUserDetailsActivity extends Activity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_get_userdetails);
		findViewById(R.id.btnGetDetailsOk).setOnClickListener(this);
		
		String emailStr=getIntent().getStringExtra("email");
		String cellStr=getIntent().getStringExtra("cell");
		EditText email = (EditText) findViewById(R.id.editEmail);
		EditText cell = (EditText) findViewById(R.id.editPhone);
		// If both values are valid, both fields are locked, and the later requestFocus leaves
		// focus on email.
		if(Utils.isValidEmail(emailStr)){
			email.setText(emailStr);
			email.setEnabled(false);
			cell.requestFocus();
		}
		if(Utils.isValidMobile(cellStr)){
			cell.setText(cellStr);
			cell.setEnabled(false);
			email.requestFocus();
		}
	}

	@Override
	public void onClick(View v) {
		EditText email = (EditText) findViewById(R.id.editEmail);
		// A failed check just returns, so the activity stays open with no result set.
		if (!Utils.isValidEmail(email)) {
			return;
		}

		EditText cell = (EditText) findViewById(R.id.editPhone);
		if (!Utils.isValidMobile(cell)) {
			return;
		}
		String strEmail = email.getText().toString();
		String strCell = cell.getText().toString();
		
		Intent result=new Intent();
		result.putExtra("email", strEmail);
		result.putExtra("cell", strCell);
		
		// This is the only place a result is set; finishing any other way gives the caller
		// RESULT_CANCELED.
		setResult(RESULT_OK, result);
		finish();
		
	}
}
