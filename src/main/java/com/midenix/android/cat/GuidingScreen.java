package com.midenix.android.cat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ViewFlipper;

import com.prirelix.android.token.KeyStore;

/**
 * The guide shown on a first run or after an update: R.integer.guiding_page pages, a tap on one
 * shows the next, and the last page's button opens the screen that the splash would open.
 */
public class GuidingScreen extends Activity implements View.OnClickListener {
	ViewFlipper m_pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guiding_screen);
		m_pager = (ViewFlipper) findViewById(R.id.guiding_pager);
		LayoutInflater inflater = getLayoutInflater();
		int pages = getResources().getInteger(R.integer.guiding_page);
		for (int i = 1; i < pages; i++) {
			View page = inflater.inflate(R.layout.guiding_page, m_pager, false);
			page.setOnClickListener(this);
			m_pager.addView(page);
		}
		View last_page = inflater.inflate(R.layout.last_guiding_page, m_pager, false);
		last_page.findViewById(android.R.id.button1).setOnClickListener(this);
		m_pager.addView(last_page);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() != android.R.id.button1) {
			m_pager.showNext();
			return;
		}
		KeyStore ks = new KeyStore(this, new KeyStoreEventsDefault(this));
		if (ks.getAllKeys(DefaultOTPPropsImpl.get()).size() == 0) {
			startActivity(new Intent(this, WelcomeApp.class));
		} else {
			startActivity(new Intent(this, ShowOTP.class));
		}
		finish();
	}
}
