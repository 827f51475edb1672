/*
 * Provides the welcome screen on top of WelcomeAppBase by supplying its layout, the views the base
 * class shows and hides, and the key-store, default-props and key-exchange helpers it uses. After
 * the base onCreate, the binding and error areas start hidden while the initializing text stays
 * up. A successful onNewKeyDone swaps that text for the binding area and starts a time-correction
 * request, whose outcome returns through the FixTimeObserver callbacks as toasts. Clicking the
 * error view retries initOTP, and onBinding hands off to BindingApp.
 */
package com.midenix.android.cat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelix.android.token.DefaultOTPProps;
import com.prirelix.android.token.FixTimeFromURLBase;
import com.prirelix.android.token.KeyStoreEvents;
import com.prirelix.android.token.NetworkKeyExchangerBase;
import com.prirelix.android.token.WelcomeAppBase;

public class WelcomeApp extends WelcomeAppBase implements FixTimeFromURLBase.FixTimeObserver {
	public static final String TAG = "WelcomeApp";

	/**
	 * Set in onCreate; shown while the token initializes and hidden once key setup succeeds or
	 * reports an error.
	 */
	TextView txtInitToken;
	
	/* (non-Javadoc)
	 * @see com.prirelix.android.token.WelcomeAppBase#getLayoutResId()
	 */
	@Override
	protected int getLayoutResId() {
		return R.layout.welcome_view;
	}

	/* (non-Javadoc)
	 * @see com.prirelix.android.token.WelcomeAppBase#getShowOTPView()
	 */
	@Override
	protected View getShowOTPView() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.prirelix.android.token.WelcomeAppBase#onShowOTP()
	 */
	@Override
	protected void onShowOTP() {
	}

	/* (non-Javadoc)
	 * @see com.prirelix.android.token.WelcomeAppBase#getBindingView()
	 */
	@Override
	protected View getBindingView() {
		return findViewById(R.id.binding_area);
	}

	/* (non-Javadoc)
	 * @see com.prirelix.android.token.WelcomeAppBase#getErrorView()
	 */
	@Override
	protected View getErrorView() {
		return findViewById(R.id.error_area);
	}

	/* (non-Javadoc)
	 * @see com.prirelix.android.token.WelcomeAppBase#getReactiveButton()
	 */
	@Override
	protected View getReactiveButton() {
		return findViewById(R.id.btn_reactivate);
	}

	/* (non-Javadoc)
	 * @see com.prirelix.android.token.WelcomeAppBase#getBindingButton()
	 */
	@Override
	protected View getBindingButton() {
		return findViewById(R.id.btn_binding);
	}

	/* (non-Javadoc)
	 * @see com.prirelix.android.token.WelcomeAppBase#getOTPSnTextView()
	 */
	@Override
	protected TextView getOTPSnTextView() {
		// Same view id as txtInitToken, so the base class and this class write to one TextView.
		return (TextView)findViewById(R.id.initialing_token);
	}

	@Override
	protected void onBinding() {
		Intent customIntent = new Intent(this, BindingApp.class);
		customIntent.putExtra("refer", "1");
		startActivity(customIntent);
		// finish() removes this screen from the back stack, so going back from BindingApp does not
		// return here.
		finish();
	}

	/* (non-Javadoc)
	 * @see com.prirelix.android.token.WelcomeAppBase#onClickErrorView()
	 */
	@Override
	protected void onClickErrorView() {
		// Restores the initializing state before retrying, so the error area is not left visible
		// while initOTP runs again.
		txtInitToken.setVisibility(View.VISIBLE);
		getErrorView().setVisibility(View.GONE);
		initOTP();
	}

	@Override
	protected KeyStoreEvents getKeyStoreEvents() {
		// A new KeyStoreEventsDefault is built on every call.
		return new KeyStoreEventsDefault(this);
	}

	@Override
	protected DefaultOTPProps getDefaultOTPProps() {
		return DefaultOTPPropsImpl.get();
	}

	@Override
	protected NetworkKeyExchangerBase getNetworkKeyExchangerBase(Context ctx) {
		return new DownloadKeyWorker(this, null, this);
	}

	@Override
	protected String getLoadingStr() {
		return getString(R.string.loading);
	}
	
	/** Called when the activity is first created. */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs first so the base setup is done before the views below are looked up and hidden.
		super.onCreate(savedInstanceState);

		txtInitToken = (TextView)findViewById(R.id.initialing_token);

		// Both areas start hidden; a successful onNewKeyDone reveals the binding area.
		getBindingView().setVisibility(View.GONE);
		getErrorView().setVisibility(View.GONE);
		
		((ImageView)findViewById(R.id.bg_init_success)).setAlpha(40);
		((ImageView)findViewById(R.id.bg_init_error)).setAlpha(40);

	}

	@Override
	public void onNewKeyDone(boolean success) {
		// On failure nothing changes here.
		if (success) {
			// Views may only be touched on the UI thread; runOnUiThread posts the update there, or
			// runs it at once if already on it.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					txtInitToken.setVisibility(View.GONE);
					getErrorView().setVisibility(View.GONE);
					getBindingView().setVisibility(View.VISIBLE);
					// The progress dialog may never have been created, hence the null check.
					if (m_progress_dialog != null) {
						m_progress_dialog.dismiss();
					}

					// 如果网络正常，请求校对手机系统时间
					FixTimeFromURLBase fix_time_task = new FixTimeFromURLBase();
					// Registering this activity routes the outcome to notifyFixTimeFailed or
					// notifyFixTimeFinished below.
					fix_time_task.addObserver(WelcomeApp.this);
					fix_time_task.execute(getString(R.string.time_fix_url));
				}
			});
		}
	}
	
	@Override
	public void onErrorMessage(final String err_msg) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				txtInitToken.setVisibility(View.GONE);
			}
		});		
		// The hide is posted to the UI thread, so when called from another thread it may run after
		// the base class has handled the error.
		super.onErrorMessage(err_msg);
	}
	
	@Override
	public void notifyFixTimeFailed(Object data, Throwable tb) {
		// 请求校时失败，非强制，提示用户即可
		Toast.makeText(this, R.string.connection_timeout, Toast.LENGTH_LONG).show();
	}

	@Override
	public void notifyFixTimeFinished(Object data, Integer result) {
		// 校时成功，提示用户
		Toast.makeText(this, R.string.time_fix_success, Toast.LENGTH_LONG).show();
	}
}
