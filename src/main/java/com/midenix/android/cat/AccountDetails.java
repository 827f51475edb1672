/*
 * Shows which passport is bound to this device and the token's serial name, and offers a button
 * that hands off to the unbind screen. The passport comes from the launching intent, while the
 * serial name is read from the locally stored OTP key. Clicking the button marks that passport as
 * the default user, starts UnbindApp with the same passport, and finishes this screen so Back does
 * not return to it.
 */
package com.midenix.android.cat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * 用户详情页
 */
public class AccountDetails extends Activity{
	public static final String TAG="AccountDetails";
	
	Button btn_to_unbind;
	TextView tv_passport,tv_sn;
	
	String passport;
	String sn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_details);
		btn_to_unbind=(Button)findViewById(R.id.to_unbind);
		tv_passport=(TextView)findViewById(R.id.passport_text);
		tv_sn=(TextView)findViewById(R.id.sn_text);
		
		Intent intent=getIntent();
		passport=intent.getStringExtra("passport");
		// The serial name is read from the local OTP key's name, not from the intent.
		sn=com.prirelix.android.token.utils.getOTPKey(this, new KeyStoreEventsDefault(this), DefaultOTPPropsImpl.get()).getName("");
		
		String passport_fmt=getString(R.string.binded_passport_info_fmt);
		String sn_fmt=getString(R.string.binded_sn_info_fmt);
		String passport_str=String.format(passport_fmt, passport);
		String sn_str=String.format(sn_fmt, sn);

		tv_passport.setText(passport_str);
		tv_sn.setText(sn_str);
		btn_to_unbind.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(AccountDetails.this, UnbindApp.class);
				// The default user is set before UnbindApp starts, and the passport is also passed
				// as an extra.
				UserManager.setDefaultUser(AccountDetails.this, passport);
				intent.putExtra("passport", passport);
				startActivity(intent);
				AccountDetails.this.finish();

			}
		});
	}
}
