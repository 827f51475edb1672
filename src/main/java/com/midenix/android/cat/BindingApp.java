/*
 * Binds this device's OTP token to a passport account by SMS verification, then lists the games
 * bound to it. The get-SMS and bind clicks each start a worker thread that calls the HTTP client
 * and posts the JSON reply to mHandler on the UI thread, which passes it to the matching *ReqDone
 * method, where the reply's "ok" or "failed" key decides what changes. Binding sends the passport,
 * the token serial sn, the current OTP, the SMS code and refer, with key and sn loaded in
 * onResume. A thread started in onCreate re-enables the get-SMS button after a cooldown, and a
 * null reply or exception closes the activity.
 */
package com.midenix.android.cat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelix.android.token.OTPKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingApp extends Activity implements View.OnClickListener
{
    private static final String TAG = "BindApp";
    ProgressDialog m_progress_dialog = null;
    EditText et_passport = null;
    EditText et_sms_code = null;
    Button btn_get_sms = null;
    Button btn_binding = null;
    Button btn_bind_done = null;
    View binded_game_view = null;
    View bind_view = null;
    TextView txt_binding_tips = null;
    TextView txt_binded_games = null;
    ImageView title_view = null;
    /**
     * Read from the launching intent's "refer" extra (null if absent) and passed unchanged to the
     * bind request.
     */
    String refer;
    View get_sms_view = null;
    /**
     * Reloaded on every onResume; getCurrentOTP derives the OTP sent with the bind request from
     * it.
     */
    OTPKey key;

    String passport;
    /**
     * Token serial taken from the key's name; sent with the bind request and shown in the success
     * toast.
     */
    String sn;
    String sms_code;

    /**
     * Each request thread field is non-null while its request is in flight; onClick refuses to
     * start a second one, and the matching *ReqDone handler clears it.
     */
    Thread getSmsThread = null;
    Thread bindingThread = null;
    Thread getGameListThread = null;
    View tips_title_view;

    Thread btn_updater = null;

    /**
     * Runs on getSmsThread; a null reply and an exception both become OP_FAILED, so either outcome
     * reaches the UI thread as a message.
     */
    Runnable getSmsCodeRunnable = new Runnable()
    {

	@Override
	public void run()
	{

	    try
	    {
		KingsoftHttpCaller kc = new KingsoftHttpCaller();
		JSONObject code_jo = kc.getSMSCode(BindingApp.this, passport);
		if (code_jo != null)
		{
		    Log.e(TAG, "get sms I got json:" + code_jo.toString());
		    mHandler.obtainMessage(GET_SMS_CODE, code_jo).sendToTarget();
		}
		else
		{
		    mHandler.obtainMessage(OP_FAILED).sendToTarget();
		}
	    }
	    catch (Exception e)
	    {
		Log.e(TAG, "get sms json:", e);
		mHandler.obtainMessage(OP_FAILED).sendToTarget();
	    }

	}

    };

    Runnable bindingRunnable = new Runnable()
    {

	@Override
	public void run()
	{
	    try
	    {
		KingsoftHttpCaller kc = new KingsoftHttpCaller();
		// getCurrentOTP returns null if OTP generation throws one of its caught exceptions, and
		// that null goes to bind as the otp.
		String otp = getCurrentOTP();
		JSONObject code_jo = kc.bind(BindingApp.this, passport, sn, otp,
			sms_code, refer);
		if (code_jo != null)
		{
		    Log.e(TAG, "binding I got json:" + code_jo.toString());
		    mHandler.obtainMessage(BINDING, code_jo).sendToTarget();
		}
		else
		{
		    mHandler.obtainMessage(OP_FAILED).sendToTarget();
		}
	    }
	    catch (Exception e)
	    {
		Log.e(TAG, "binding json:", e);
		mHandler.obtainMessage(OP_FAILED).sendToTarget();
	    }

	}

    };

    private static final int OP_FAILED = 0;
    private static final int GET_SMS_CODE = 1;
    private static final int BINDING = 2;
    private static final int GAME_LIST = 3;
    /**
     * Cooldown seconds left, shared between the UI thread and this instance's btn_updater thread.
     */
    public int cdTime = 0;

    Runnable getGameListRunnable = new Runnable()
    {

	@Override
	public void run()
	{
	    try
	    {
		KingsoftHttpCaller kc = new KingsoftHttpCaller();
		JSONObject gamelist_jo = kc.getGameList(BindingApp.this,
			passport);
		if (gamelist_jo != null)
		{
		    Log.e(TAG, "I got json:" + gamelist_jo.toString());
		    mHandler.obtainMessage(GAME_LIST, gamelist_jo).sendToTarget();
		}
		else
		{
		    mHandler.obtainMessage(OP_FAILED).sendToTarget();
		}
	    }
	    catch (Exception e)
	    {
		Log.e(TAG, "get game list json:", e);
		mHandler.obtainMessage(OP_FAILED).sendToTarget();
	    }
	}

    };

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main looper
     * and its callbacks may touch views.
     */
    private Handler mHandler = new Handler()
    {

	@Override
	public void handleMessage(Message msg)
	{

	    switch (msg.what)
	    {
		// Any failed request ends the screen rather than leaving it open for a retry.
		case OP_FAILED:
		    Toast.makeText(BindingApp.this,
			    R.string.check_network_connection,
			    Toast.LENGTH_SHORT).show();
		    dismiss_dialog();
		    finish();
		    break;
		case GET_SMS_CODE:
		    JSONObject code_jo = (JSONObject) msg.obj;
		    getSmsCodeReqDone(code_jo);
		    break;
		case BINDING:
		    JSONObject user_jo = (JSONObject) msg.obj;
		    bindingReqDone(user_jo);
		    break;
		case GAME_LIST:
		    JSONObject gameListJo = (JSONObject) msg.obj;
		    getGameListReqDone(gameListJo);
		    break;
		default:
		    break;
	    }
	}

    };

    @Override
    public void onCreate(Bundle instate)
    {
	super.onCreate(instate);
	setContentView(R.layout.binding);

	refer = getIntent().getStringExtra("refer");

	et_passport = (EditText) findViewById(R.id.et_passport);
	et_sms_code = (EditText) findViewById(R.id.et_sms_code);
	btn_get_sms = (Button) findViewById(R.id.get_sms_code);
	btn_binding = (Button) findViewById(R.id.btn_binding);
	btn_bind_done = (Button) findViewById(R.id.btn_bind_done);
	txt_binded_games = (TextView) findViewById(R.id.txt_binded_games);
	txt_binding_tips = (TextView) findViewById(R.id.binding_tips);
	title_view = (ImageView) findViewById(R.id.title_view);
	tips_title_view = findViewById(R.id.binding_title);
	get_sms_view = findViewById(R.id.get_sms_view);
	bind_view = findViewById(R.id.sms_login_view);

	get_sms_view.setVisibility(View.VISIBLE);
	bind_view.setVisibility(View.VISIBLE);
	binded_game_view = findViewById(R.id.binded_game_view);
	binded_game_view.setVisibility(View.INVISIBLE);

	btn_get_sms.setClickable(true);
	btn_binding.setClickable(true);

	btn_get_sms.setOnClickListener(this);
	btn_binding.setOnClickListener(this);

	btn_bind_done.setOnClickListener(this);

	// Starts from the full default countdown. The thread loops until the activity is finishing or
	// destroyed.
	cdTime = getDefCd();
	btn_updater = new Thread()
	{
	    @Override
	    public void run()
	    {
		btn_get_code_cooldown();
	    }
	};
	btn_updater.start();

    }

    @Override
    protected void onResume()
    {
	super.onResume();
	key = com.prirelix.android.token.utils.getOTPKey(this, new KeyStoreEventsDefault(this),
		DefaultOTPPropsImpl.get());
	sn = key.getName("");
    }

    @Override
    public void onClick(View view)
    {
	if (!com.prirelix.android.token.utils.isNetworkAvailable(this))
	{
	    Toast.makeText(this, R.string.check_network_connection,
		    Toast.LENGTH_SHORT).show();
	    // Only the done button works without a network.
	    if (view.getId() != btn_bind_done.getId())
	    {
		return;
	    }
	}

	if (view.getId() == btn_get_sms.getId())
	{
	    // Disabling the button is what the cooldown thread watches: while the button is not
	    // clickable, cdTime counts down once per tick and the button is re-enabled at zero. With a
	    // def_cooldown of 60, for example, the button comes back after about 60 to 61 seconds.
	    btn_get_sms.setClickable(false);
	    btn_get_sms.setEnabled(false);
	    passport = et_passport.getText().toString().trim();

	    // An empty passport sends nothing and re-enables the button at once, skipping the
	    // cooldown.
	    if ("".equals(passport))
	    {
		btn_get_sms.setClickable(true);
		btn_get_sms.setEnabled(true);
		Toast.makeText(this, R.string.passport_should_not_be_null,
			Toast.LENGTH_SHORT).show();
	    }
	    else if (getSmsThread != null)
	    {
		Toast.makeText(this, R.string.thread_is_running,
			Toast.LENGTH_SHORT).show();
	    }
	    else
	    {
		getSmsThread = new Thread(getSmsCodeRunnable);
		String loading = getString(R.string.loading);
		// Dismiss any earlier dialog before replacing the reference, so the old one does not stay
		// on screen.
		if (m_progress_dialog != null)
		{
		    m_progress_dialog.dismiss();
		}
		m_progress_dialog = ProgressDialog.show(this, "", loading, false);
		getSmsThread.start();

	    }
	}
	else if (view.getId() == btn_binding.getId())
	{
	    // Both fields are re-read so the bind uses the passport as currently typed; only the SMS
	    // code is checked for empty.
	    sms_code = et_sms_code.getText().toString().trim();
	    passport = et_passport.getText().toString().trim();
	    if ("".equals(sms_code))
	    {
		Toast.makeText(this, R.string.smscode_should_not_be_null,
			Toast.LENGTH_SHORT).show();
	    }
	    else if (bindingThread != null)
	    {
		Toast.makeText(this, R.string.thread_is_running,
			Toast.LENGTH_SHORT).show();
	    }
	    else
	    {
		bindingThread = new Thread(bindingRunnable);
		String loading = getString(R.string.loading);
		if (m_progress_dialog != null)
		{
		    m_progress_dialog.dismiss();
		}
		m_progress_dialog = ProgressDialog.show(this, "", loading, false);
		bindingThread.start();
	    }
	}
	else if (view.getId() == btn_bind_done.getId())
	{
	    Intent toShowotp = new Intent(this, ShowOTP.class);
	    startActivity(toShowotp);
	    finish();
	}
	else
	{
	    Toast.makeText(this, R.string.unknown_click_event,
		    Toast.LENGTH_SHORT).show();
	}

    }

    /**
     * A reply holds "ok" or "failed", and getString throws JSONException for a missing key, so the
     * catch is the failure path. On "ok" the button stays disabled for the cooldown; on "failed"
     * it is re-enabled for an immediate retry; with neither key nothing is shown. The finally
     * clears getSmsThread and closes the dialog.
     */
    void getSmsCodeReqDone(JSONObject jo)
    {
	try
	{
	    String okCode = jo.getString("ok");
	    et_sms_code.requestFocus();
	    Toast.makeText(this, R.string.check_sms_patiently,
		    Toast.LENGTH_SHORT).show();
	}
	catch (JSONException jse)
	{
	    try
	    {
		String failCode = jo.getString("failed");
		btn_get_sms.setClickable(true);
		btn_get_sms.setEnabled(true);
		Toast.makeText(this, MsgTranslator.transKsCode(this, failCode),
			Toast.LENGTH_LONG).show();
	    }
	    catch (JSONException jse1)
	    {
	    }
	}
	finally
	{
	    // stop time consuming message
	    if (getSmsThread != null)
	    {
		getSmsThread = null;
	    }
	    dismiss_dialog();
	}
    }

    /**
     * Uses the same "ok"/"failed" scheme as getSmsCodeReqDone. On "ok" the entry views give way to
     * the bound-games view and a toast names sn. On "failed" the translated message is shown and
     * focus returns to the SMS code field. Clearing bindingThread in finally allows another bind.
     */
    void bindingReqDone(JSONObject jo)
    {
	try
	{
	    String okCode = jo.getString("ok");
	    // "bindgames" holds the array as JSON text, so it is parsed a second time; a missing or
	    // malformed value drops into the catch, which then looks for "failed".
	    JSONArray gameList = new JSONArray(jo.getString("bindgames"));
	    txt_binded_games.setText(getGameStringFromArray(gameList));
	    tips_title_view.setVisibility(View.GONE);
	    bind_view.setVisibility(View.GONE);
	    txt_binding_tips.setVisibility(View.GONE);
	    get_sms_view.setVisibility(View.GONE);
	    binded_game_view.setVisibility(View.VISIBLE);

	    title_view.setImageResource(R.drawable.bg_bind_success_title);
	    String bindSuccessFmt = getString(R.string.bind_success_fmt);
	    String bindSuccess = String.format(bindSuccessFmt, sn);
	    Toast.makeText(this, bindSuccess, Toast.LENGTH_LONG).show();
	}
	catch (JSONException jse)
	{
	    try
	    {
		String failCode = jo.getString("failed");
		et_sms_code.requestFocus();
		Toast.makeText(this, MsgTranslator.transKsCode(this, failCode),
			Toast.LENGTH_LONG).show();
		if (m_progress_dialog != null)
		{
		    m_progress_dialog.dismiss();
		}
		et_sms_code.requestFocus();
	    }
	    catch (JSONException jse1)
	    {
	    }
	}
	finally
	{
	    if (bindingThread != null)
	    {
		bindingThread = null;
	    }
	    dismiss_dialog();

	}
    }

    /**
     * Handles a game-list reply like bindingReqDone's success path, but leaves tips_title_view
     * visible and shows no toast on success.
     */
    void getGameListReqDone(JSONObject jo)
    {

	Log.d(TAG, jo.toString());

	try
	{
	    String okCode = jo.getString("ok");
	    JSONArray gameList = new JSONArray(jo.getString("bindgames"));
	    txt_binded_games.setText(getGameStringFromArray(gameList));

	    title_view.setImageResource(R.drawable.bg_bind_success_title);
	    txt_binding_tips.setVisibility(View.GONE);
	    bind_view.setVisibility(View.GONE);
	    get_sms_view.setVisibility(View.GONE);
	    binded_game_view.setVisibility(View.VISIBLE);
	}
	catch (JSONException jse)
	{
	    try
	    {
		String failCode = jo.getString("failed");
		Toast.makeText(this, MsgTranslator.transKsCode(this, failCode),
			Toast.LENGTH_SHORT).show();
	    }
	    catch (JSONException jse1)
	    {
	    }
	}
	finally
	{
	    if (getGameListThread != null)
	    {
		getGameListThread = null;
	    }
	    dismiss_dialog();
	}
    }

    /**
     * Each game is prefixed with a newline, so ["A","B"] becomes "\nA\nB" with a leading break; an
     * empty array yields the not_binding_any_game text. A JSONException keeps the lines already
     * appended.
     */
    String getGameStringFromArray(JSONArray ja)
    {
	StringBuilder sb = new StringBuilder();
	try
	{
	    if (ja.length() == 0)
	    {
		String noGameBinded = getString(R.string.not_binding_any_game);
		sb.append(noGameBinded);
	    }
	    else
	    {
		for (int i = 0; i < ja.length(); ++i)
		{
		    sb.append("\n" + ja.getString(i));
		}
	    }
	}
	catch (JSONException jse)
	{
	}
	return sb.toString();
    }

    // Counts down once per second while the SMS button is disabled and
    // re-enables it when the cooldown runs out.
    void btn_get_code_cooldown()
    {
	while (true)
	{
	    try
	    {
		Thread.sleep(1000);
	    }
	    catch (InterruptedException e)
	    {
		e.printStackTrace();
	    }
	    // Checked after each sleep, so the thread ends within about a second of the activity
	    // finishing.
	    if (isFinishing() || isDestroyed())
	    {
		return;
	    }
	    else if (!btn_get_sms.isClickable())
	    {
		if (cdTime <= 0)
		{
		    // This runs on btn_updater, so view changes are posted to the UI thread; cdTime is
		    // reset by the clickable branch on a later tick.
		    runOnUiThread(new Runnable()
		    {
			@Override
			public void run()
			{
			    btn_get_sms.setClickable(true);
			    btn_get_sms.setEnabled(true);
			}
		    });
		}
		else
		{
		    cdTime--;
		}
	    }
	    else
	    {
		// Holding cdTime at the full value while the button is enabled makes each new disable
		// start a full countdown.
		cdTime = getDefCd();
	    }
	}
    }

    /**
     * Integer.valueOf throws NumberFormatException if the def_cooldown string is not a plain
     * integer.
     */
    int getDefCd()
    {
	return Integer.valueOf(getString(R.string.def_cooldown));
    }

    private boolean isNetworkAvailable()
    {
	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	return activeNetworkInfo != null;

    }

    /**
     * Makes the OTP for OTPKey's effective current time from key; if makeOTP throws NeedDecrypt,
     * NeedChallenge or ChallengeNotNeeded, the error is logged and null is returned.
     */
    String getCurrentOTP()
    {
	String dyn_pswd = null;
	try
	{
	    dyn_pswd = key.makeOTP(null, OTPKey.effectiveCurrentOTPTime(this),
		    null);
	}
	catch (OTPKey.NeedDecrypt e)
	{
	    Log.e(TAG, "NeedDecrypt", e);
	}
	catch (OTPKey.NeedChallenge e)
	{
	    Log.e(TAG, "NeedChallenge", e);
	}
	catch (OTPKey.ChallengeNotNeeded e)
	{
	    Log.e(TAG, "ChallengeNotNeeded", e);
	}
	return dyn_pswd;
    }

    void dismiss_dialog()
    {
	if (m_progress_dialog != null)
	{
	    m_progress_dialog.dismiss();
	}
    }
}
