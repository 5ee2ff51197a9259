/*
 * Helpers for the payment screens: input validation and masking, header, back-press and
 * pay-message setup, and a side drawer that lists payment options and saved cards.
 * populateSavedCards wires the drawer, which DrawerAdapter fills from static flags on
 * PaymentOptionsSelector, with addSavedCardInList adding one clickable row per card under the
 * saved-cards header. Every navigation from the drawer or the add-card icon goes through
 * proceedAfterMappingCheck, which starts the target activity only once a payment mapping is cached
 * or has just been loaded. Several helpers read shared static state on PaymentOptionsSelector and
 * CalraDorRequestHandler, so they depend on that state having been set beforehand.
 */
package com.calrador.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calrador.android.model.SavedCardResponse;

import java.util.ArrayList;

public class Utils
{

	/**
	 * Any exception, for example a null view, is printed and ignored, so callers never need to
	 * guard this call.
	 */
	public static void hideKeyBoard(View v){
		
		try{
			
			InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(),0);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one row per drawer entry; the saved-cards entry's row also holds a child row per
	 * stored card plus an optional add-card row.
	 */
	static class DrawerAdapter extends BaseAdapter
	{
		
		ArrayList<DrawerItem> items = new ArrayList<DrawerItem>();
		private int margin;
		Activity context;
		DrawerLayout mDrawerLayout;
		boolean enableAddCard;

		/**
		 * Entries are added in a fixed order: saved cards, credit, debit, netbanking, then the
		 * wallet option, so list positions follow that order.
		 */
		public DrawerAdapter(Activity context, DrawerLayout mDrawerLayout, SavedCardResponse.CardDetails[] details, boolean canShowSavedCard, boolean enableAddCard)
		{
			this.context = context;
			this.mDrawerLayout = mDrawerLayout;
			this.enableAddCard = enableAddCard;
			
			// Converts 8 dp to pixels for the current screen density; all paddings and margins in
			// the rows are multiples of this.
			margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
			
			// The header appears only when cards may be shown and there is something under it,
			// either at least one stored card or the add-card row.
			if (canShowSavedCard && (enableAddCard || (details!=null && details.length!=0)))
			{
				items.add(new DrawerItem("Saved Cards", "sc", 0));
			}
			
			// In wallet mode the card and netbanking entries appear even if their own flags are
			// off.
			if(PaymentOptionsSelector.isCCEnabled || PaymentOptionsSelector.isWallet)
				items.add(new DrawerItem("Credit Card", "cc", R.drawable.ic_craditcard));
			if(PaymentOptionsSelector.isDCEnabled  || PaymentOptionsSelector.isWallet)
				items.add(new DrawerItem("Debit Card", "dc", R.drawable.ic_craditcard));
			if(PaymentOptionsSelector.isNBEnabled  || PaymentOptionsSelector.isWallet)
				items.add(new DrawerItem("Netbanking", "nb", R.drawable.ic_netbanking));
			// The separate wallet entry is offered only outside wallet mode, since in wallet mode
			// it would point back to the current flow.
			if(PaymentOptionsSelector.isWalletEnabled && !PaymentOptionsSelector.isWallet)
				items.add(new DrawerItem("Mobikwik Wallet", "mw", R.drawable.ic_wallet));
			
			this.details = details;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public DrawerItem getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		private SavedCardResponse.CardDetails[] details;

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			LinearLayout layout = null;
			
			TextView tv = null;
			
			// The title TextView gets id 1 so a recycled row can find it again below.
			if (convertView == null)
			{
				layout = new LinearLayout(context);
				layout.setOrientation(LinearLayout.VERTICAL);
				
				tv = new TextView(context);
				tv.setId(1);
				tv.setGravity(Gravity.CENTER_VERTICAL);
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				params.setMargins(margin,margin,margin/2,margin);
				layout.addView(tv,params);
				
				convertView = layout;
			}
			else
			{
				layout = (LinearLayout) convertView;
				tv = (TextView) convertView.findViewById(1);
			}
			
			DrawerItem item = getItem(position);
			tv.setText(item.itemName);
			tv.setCompoundDrawablesWithIntrinsicBounds(item.drawable, 0, 0, 0);
			
			// Saved-cards header keeps the default text size and padding; other entries get 18sp
			// text with the icon spaced by the margin.
			if(!("sc".equalsIgnoreCase(item.payOpt)))
			{
				tv.setTextSize(18);
				tv.setCompoundDrawablePadding(margin);
			}
			
			tv.setTypeface(null, Typeface.NORMAL);
			
			// A recycled row may still hold card rows from an earlier bind, so everything after
			// the title is removed before rebuilding.
			while(layout.getChildCount()>1)
			{
				layout.removeViewAt(1);
			}
			
			// Reset the click handling of recycled views, since only the header row installs its
			// own listener below.
			layout.setOnClickListener(null);
			layout.setClickable(false);
			
			if("sc".equalsIgnoreCase(item.payOpt))
			{
				tv.setTypeface(null, Typeface.BOLD);
				layout.setBackgroundColor(Color.WHITE);
				// swallows clicks on the saved cards header row
				layout.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View v)
					{
						
					}
				});
				
				if(details!=null && details.length>0)
				{
					for(int i=0;i<details.length;i++)
					{
						// Each card row gets its own copy of the list selector; mutate and
						// newDrawable keep pressed states from being shared between rows.
						Drawable d = ((ListView) parent).getSelector();
						d = d.mutate().getConstantState().newDrawable();
						addSavedCardInList(context, layout, mDrawerLayout, details[i], margin, i, d);
					}
				}
				
				if(enableAddCard)
				{
					Drawable d = ((ListView) parent).getSelector();
					d = d.mutate().getConstantState().newDrawable();
					// The add-card row's index is one past the last card, e.g. 4 when three cards
					// exist, or 1 when details is null.
					final int val = details==null?1:details.length+1;
					addSavedCardInList(context, layout, mDrawerLayout, null, margin, val, d);
				}
			}
			else
			{
				layout.setBackgroundColor(Color.TRANSPARENT);
			}
			
			return convertView;
		}

		
	}
	
	/**
	 * Appends one card row (icon plus text) to layout; a null cardDetails makes it the add-card
	 * row, and index is what is sent as the selected card on click.
	 */
	static void addSavedCardInList(final Activity context, LinearLayout layout, final DrawerLayout mDrawerLayout, final SavedCardResponse.CardDetails cardDetails, int margin, final int index, Drawable drawableBG)
	{
		TextView tv = new TextView(context);
		tv.setId(index+1);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.RIGHT;
		tv.setPadding(margin, margin*2, margin, margin*2);
		tv.setTextSize(14);
		
		LinearLayout cardRow = new LinearLayout(context);
		ImageView imageView = new ImageView(context);
		
		LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(4*margin, 4*margin);
		paramsImage.setMargins(4*margin,0,0,0);
		paramsImage.gravity = Gravity.CENTER;
		
		if(cardDetails != null)
		{
			// Default text shows first and last four digits, e.g. "4111-XXXX-XXXX-1111"; a
			// non-blank formattedCardNum replaces it.
			String cardText = cardDetails.first4+"-XXXX-XXXX-"+cardDetails.last4;
			if(!isNull(cardDetails.formattedCardNum))
			{
				cardText = cardDetails.formattedCardNum;
			}
			tv.setText(cardText);
			tv.setTag(cardDetails);
			imageView.setImageResource(getCardIconResource(cardDetails.cardType));
		}
		else
		{
			tv.setText("Add new card");
			imageView.setImageResource(getCardIconResource(""));
			// Icon is invisible rather than gone, so it still takes its space and the text lines
			// up with the card rows above.
			imageView.setVisibility(View.INVISIBLE);
		}
		
		cardRow.addView(imageView, paramsImage);
		
		LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		paramsText.gravity = Gravity.CENTER;
		cardRow.addView(tv, paramsText);
		cardRow.setGravity(Gravity.CENTER_VERTICAL);
		layout.addView(cardRow,params);
		
		cardRow.setBackgroundDrawable(drawableBG);
		cardRow.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Copying the current activity's intent carries its extras over to the next
				// screen.
				Intent intent = new Intent(context.getIntent());
				
				if (cardDetails == null)
				{
					intent.setClass(context, AddCardActivity.class);
				}
				else
				{
					intent.setClass(context, PaymentHostActivity.class);
					intent.putExtra("extraData", "sc");
					intent.putExtra("selected_card_index", index);
				}
				
				// The drawer is closed right after the request, even when the target activity
				// starts only later or not at all.
				proceedAfterMappingCheck(context, intent);
								
				mDrawerLayout.closeDrawer(Gravity.LEFT);
			}
		});
	}
	
	/**
	 * One drawer entry: label, payment option code passed as extraData, and icon resource, where 0
	 * means no icon.
	 */
	static class DrawerItem
	{
		public DrawerItem(String name, String payOpt, int drawable)
		{
			itemName = name;
			this.payOpt = payOpt;
			this.drawable = drawable;
		}
		String itemName;
		String payOpt;
		int drawable;
	}

	/**
	 * On failure, shows the error on the field and focuses it so the user can correct it.
	 */
	public static boolean isValidEmail(EditText emailField)
	{
		if (!isValidEmail(emailField.getText().toString())) {
			emailField.setError("Enter Valid Email Id");
			emailField.requestFocus();
			return false;
		}
		return true;
	}
	
	/**
	 * A null string fails; otherwise the platform e-mail pattern must match the whole text.
	 */
	public static boolean isValidEmail(String target) {
		return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Digits a mobile number may start with, checked against its first character.
	 */
	public static char allowedFirstDigitsInMobileNum[] = { '7', '8', '9' };
	
	public static boolean isValidMobile(EditText mobileField)
	{
		if (!isValidMobile(mobileField.getText().toString())) {
			mobileField.setError("Enter valid 10 digit number");
			mobileField.requestFocus();
			return false;
		}
		return true;
	}
	
	/**
	 * Needs a trimmed length of exactly 10 and a first character from the allowed list, e.g.
	 * "9123456789" passes and "6123456789" fails.
	 */
	public static boolean isValidMobile(String num)
	{
		boolean valid = false;
		
		if (num == null || num.trim().length() != 10) {
			valid = false;
		} else {
			// The labelled block exits as soon as the first digit matches, skipping the reset to
			// false.
			outer: {
				for (char c : allowedFirstDigitsInMobileNum) {
					if (c == num.charAt(0)) {
						valid = true;
						break outer;
					}
				}
					valid = false;
				}
			}

		return valid;
	}
	
	public static String mask(String str){
		
		String append = "";
		String toMask = str;
		if(str.contains("@")){
		String[] split = str.split("@");
		toMask = split[0];
		append = split[1];
		
		int l = toMask.length()/2;
		
		String substring = toMask.substring(0, l);
	
		int count = toMask.length()-l;
		while(count>0){
		count--;
		substring = substring + "*";
		}
		substring = substring + "@" + append;
		return substring;		
		}
		
		String end = str.substring(7);
		String str2 = str.substring(0, 2);
		str2+="*****";
		str2+=end;
		return str2;
	}

	/**
	 * Returns the extra query string prefixed with "&", e.g. "a=1" becomes "&a=1", or an empty
	 * string when it is null or blank.
	 */
	public static String getQueryStringToAppend(){
		if(CalraDorRequestHandler.queryStringToAppend != null && CalraDorRequestHandler.queryStringToAppend.trim().length()>0)
			return "&"+CalraDorRequestHandler.queryStringToAppend;
		return "";
	}
	
	/**
	 * Only screens that include the header flipper get a title; the powered-by footer is hidden
	 * whenever it exists.
	 */
	public static void configHeaderAndFooter(Activity act, String headerText){
		ViewFlipper mkHeader = (ViewFlipper) act.findViewById(R.id.mk_header_flipper);
		if(mkHeader!=null){
			
			TextView tvTitle=(TextView)act.findViewById(R.id.header_text);
			if(headerText!=null){
				tvTitle.setText(headerText);
			}
			// In wallet mode a null or blank header falls back to a fixed title; otherwise the
			// title view is made visible.
			if(PaymentOptionsSelector.isWallet){
				if(headerText==null || headerText.trim().length()==0)
    			tvTitle.setText("MobiKwik");
    		}
		else{
			tvTitle.setVisibility(View.VISIBLE);
		}
		}
		
		View otherFooter = act.findViewById(R.id.footer_powered_by);
		if(otherFooter!=null){
		otherFooter.setVisibility(View.GONE);
		
		}
	}
	
	/**
	 * An open drawer takes priority: the back press only closes it.
	 */
	public static void backPressed(final Activity act){
		
		print("backPressed 1111");
		final DrawerLayout mDrawerLayout = (DrawerLayout) act.findViewById(R.id.drawer_layout);
		if(mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT))
		{
			mDrawerLayout.closeDrawer(Gravity.LEFT);
			return;
		}
		
		print("backPressed 2222 >> paymentOptionsCount"+PaymentOptionsSelector.paymentOptionsCount);
		// With fewer than two payment options there is no other option to return to, so the user
		// must confirm cancelling first.
		if (PaymentOptionsSelector.paymentOptionsCount < 2) {
			AlertDialog.Builder b = new AlertDialog.Builder(act);
			b.setTitle("Cancel Transaction ?");
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setMessage("Do you really want to cancel your transaction");
			b.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent paymentOpt = new Intent(act,PaymentOptionsSelector.class);
	                paymentOpt.putExtra("extraData","true");
					// CLEAR_TOP brings back the existing selector and removes the screens above
					// it; extraData "true" is passed to it.
					paymentOpt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                act.startActivity(paymentOpt);
	                act.finish();
					
				}
			});
			b.setNegativeButton("No", null);
			b.show();
		}
		else{
			
			print("backPressed 33333 >> paymentOptionsCount"+PaymentOptionsSelector.paymentOptionsCount);
			
			Intent paymentOpt = new Intent(act,PaymentOptionsSelector.class);
            paymentOpt.putExtra("extraData","true");
            paymentOpt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            act.startActivity(paymentOpt);
            act.finish();
		}
	}
	
	/**
	 * Has an empty body, so calls to it produce no output.
	 */
	public static void print(String msg){
	}
	
	/**
	 * Whitespace-only strings count as null here.
	 */
	public static boolean isNull(String str){
		if(str==null|| str.trim().length()==0)
			return true;
		else 
			return false;
	}
	/**
	 * Only ASCII digits pass; "", null, "12a" and " 12" all fail, the last because spaces are not
	 * trimmed in the loop.
	 */
	public static boolean isNumeric(String str){
		if(str==null|| str.trim().length()==0)
			return false;
		else 
		{	for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return true;
		}
	}
	
	
	/**
	 * Call after the activity's layout is set; the method returns early, leaving the drawer
	 * untouched, when the layout has no drawer.
	 */
	public static void populateSavedCards(final Activity act, boolean canShowSavedCard, boolean enableAddCard, final SavedCardResponse.CardDetails[] storedCards, boolean hideForcefully)
	{
		View addCardView = act.findViewById(R.id.imageViewAddCard);
		if(addCardView!=null)
		{
			if (enableAddCard && canShowSavedCard)
				addCardView.setVisibility(View.VISIBLE);
			else
				addCardView.setVisibility(View.INVISIBLE);
			
			addCardView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(act.getIntent());
					intent.setClass(act, AddCardActivity.class);
					proceedAfterMappingCheck(act, intent);
				}
			});
		}
		
		final DrawerLayout mDrawerLayout = (DrawerLayout) act.findViewById(R.id.drawer_layout);
		if(mDrawerLayout == null)
		{
			return;
		}
		
		View drawerIcon = act.findViewById(R.id.imageViewMenu);
		
		if (drawerIcon != null)
		{
			drawerIcon.setVisibility(View.VISIBLE);
			drawerIcon.setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if (mDrawerLayout.isDrawerOpen(Gravity.START))
					{
						mDrawerLayout.closeDrawer(Gravity.START);
					}
					else
					{
						mDrawerLayout.openDrawer(Gravity.START);
					}
				}
			});
		}
		
		// Unlock first; the else branch below locks it closed again when the drawer would be
		// pointless.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		
		ListView mDrawerList = (ListView) act.findViewById(R.id.drawer_list);
		DrawerAdapter adapter = new DrawerAdapter(act, mDrawerLayout, storedCards, canShowSavedCard, enableAddCard);
		// The drawer is used only with at least two entries and when not forced hidden; otherwise
		// it is locked closed and both icons are hidden.
		if (adapter.getCount() > 1 && !hideForcefully)
		{
			mDrawerList.setAdapter(adapter);

			mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					// The chosen entry's code becomes extraData for the payment host screen.
					DrawerItem item = (DrawerItem) parent.getAdapter().getItem(position);
					
					Intent intent = new Intent(act.getIntent());
					intent.setClass(act, PaymentHostActivity.class);
					intent.putExtra("extraData", item.payOpt);
					proceedAfterMappingCheck(act, intent);
					
					mDrawerLayout.closeDrawer(Gravity.LEFT);
				}
			});
		}
		else{
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			
			if (drawerIcon != null)
			{
				drawerIcon.setVisibility(View.INVISIBLE);
			}
			
			if(addCardView!=null)
			{
				addCardView.setVisibility(View.INVISIBLE);
			}
		}

	}
	
	/**
	 * Starts the activity at once if a mapping is already cached; otherwise loads it first with a
	 * progress dialog. When offline, nothing is started. Netbanking reads the mapping of the
	 * intent's bank id; the other options read the full one.
	 */
	private static void proceedAfterMappingCheck(final Activity act, final Intent intent)
	{
		// Netbanking looks up the mapping for the intent's bank code; every other option uses an
		// empty key.
		String nbCode = "nb".equals(intent.getStringExtra("extraData")) ? intent.getStringExtra(Constants.NETBANKING_CODE) : "";
		
		if (MyApp.getPaymentMapping(nbCode) != null)
		{
			act.startActivity(intent);
		}
		else
		{
			// When offline nothing is started and no message is shown.
			if(Network.isConnected(act.getBaseContext()))
			{
				final ProgressDialog pleaseWait = ProgressDialog.show(act, "", "Establishing a secure connection...", true);
				
				LoadPaymentsMapping.PaymentMappingLoadListener paymentMappingLoadListener = new LoadPaymentsMapping.PaymentMappingLoadListener()
				{
					
					@Override
					public void onMappingLoaded(boolean success)
					{
						// The dialog is dismissed on both outcomes, but the activity starts only
						// after a successful load.
						if (pleaseWait != null && pleaseWait.isShowing())
							pleaseWait.dismiss();
						
						if (success)
							act.startActivity(intent);
					}
				};
				
				LoadPaymentsMapping loadPaymentsMapping = new LoadPaymentsMapping(act.getBaseContext(), PaymentOptionsSelector.isWallet, paymentMappingLoadListener, nbCode);
				loadPaymentsMapping.execute();
			}
		}
	}
	
	/**
	 * Matches card types case-insensitively; null or unknown types, including "", get the generic
	 * card icon.
	 */
	public static int getCardIconResource(String type) {
		if ("visa".equalsIgnoreCase(type)) {
			return R.drawable.visa;
		} else if ("mastercard".equalsIgnoreCase(type)) {
			return R.drawable.master;
		} else if ("maestro".equalsIgnoreCase(type)) {
			return R.drawable.maestro;
		} else if ("discover".equalsIgnoreCase(type)) {
			return R.drawable.discover;
		} else if ("diners".equalsIgnoreCase(type)) {
			return R.drawable.diners;
		} else if ("amex".equalsIgnoreCase(type)) {
			return R.drawable.amex;
		} else {
			return R.drawable.ic_card;
		}
	}
	
	/**
	 * A non-null bundle means the activity is being rebuilt from saved state; it then reports
	 * status "99" with a data-lost message, finishes, and returns true so the caller can stop its
	 * setup.
	 */
	public static boolean isActivityRecreating(Bundle savedInstanceState, Activity act)
	{
		if(savedInstanceState !=null){
			// Direct-pay requests go back to DirectPayActivity; all others return to the merchant app.
			if(act.getIntent().getIntExtra(Constants.SENDER_TO_WALLET, 0) == DirectPayActivity.SENDER_DIRECT_PAY){
				 
				Intent intent = new Intent(act.getBaseContext(), DirectPayActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("txnStatus", "99");
				intent.putExtra("paymentStatusMsg", "Some data lost. Do not minimize App while payments to avoid this error.");
				act.startActivity(intent);
				
				act.finish();
				return true;
			}     
			Services.returnToMerchantApp(act.getIntent(), "99", "Some data lost. Do not minimize App while payments to avoid this error.",act);
			
			act.finish();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Sets up the pay message with appropriate payment amount.
	 * 
	 * @param tvPayTo textview.
	 * @param orderAmt order amount
	 * @param addAmount add amount
	 */
	public static void setPayMessage(TextView tvPayTo, String orderAmt, String addAmount) {
		// Outside wallet mode the message template gets the merchant name and order amount filled
		// in.
		if (!PaymentOptionsSelector.isWallet) {
			tvPayTo.setText(R.string.card_page_payto_msg_pg);
			
			tvPayTo.setText(tvPayTo.getText().toString().replace("@@nn@@", CalraDorRequestHandler.merchantname));
			
			tvPayTo.setText(tvPayTo.getText().toString().replace("@@rr@@", orderAmt));
		} else {
			
			// Equal amounts mean the whole order is paid by adding money; different amounts select
			// the partial-add template with both amounts.
			if (orderAmt.equals(addAmount))
			{
				// The debit flag is compared with "true" case-insensitively, so any other value,
				// including null, takes the plain add-money text.
				if (String.valueOf(true).equalsIgnoreCase(WalletRequestHandler.debitWallet))
				{
					tvPayTo.setText(R.string.add_money_wallet);
					
					tvPayTo.setText(tvPayTo.getText().toString().replace("@payamt@", orderAmt));
					tvPayTo.setText(tvPayTo.getText().toString().replace("@mm@", CalraDorRequestHandler.merchantname));
				}
				else
				{
					tvPayTo.setText("Add Rs. "+ addAmount + " in your MobiKwik wallet");
				}
			}
			else
			{
				tvPayTo.setText(R.string.add_money_wallet_partial);
				
				tvPayTo.setText(tvPayTo.getText().toString().replace("@addamt@", addAmount));
				tvPayTo.setText(tvPayTo.getText().toString().replace("@payamt@", orderAmt));
				tvPayTo.setText(tvPayTo.getText().toString().replace("@mm@", CalraDorRequestHandler.merchantname));
			}
		}
	}

}
