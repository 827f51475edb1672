/*
 * Shows the clock as the app's tokens see it and lets the user adjust it. That clock is the real
 * time plus an offset in seconds, kept in AppSettings. The offset can be set by hand with a time
 * picker, or taken from the Date header of HEAD requests sent to a list of URLs at the same time,
 * averaging the answers. A background thread refreshes the displayed hour and minute once a second
 * from the stored offset. mHour and mMinute are shared by the refresh, the picker and the network
 * sync, and setUiTimeDisp always shows them.
 */
package com.midenix.android.cat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.prirelix.android.token.AppSettings;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FixTime extends Activity implements View.OnClickListener, TextWatcher {
	ProgressDialog m_prg_dlg;
	private final static String TAG = "FixTime";
	Button m_network_sync_btn;
	Button m_manual_sync_btn;
	TextView cur_token_time;
	TextView cur_token_date;
	TextView token_time_fix_label;
	TextView time_fix_tips;
	EditText m_time_fix_edittext;
	Thread m_date_time_updater;
	/**
	 * Ids for the managed dialogs that onCreateDialog builds.
	 */
	private static int DIALOG_WARN_BEFORE_NETWORK = 1;
	private static int DIALOG_TIME_PICKER = 2;
	private int mHour;
	private int mMinute;
	/**
	 * Set only by the time picker; it holds the real date with the chosen hour and minute.
	 */
	private Date fixedTokenDate;
	private int time_offset;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fix_time);
		// Runs before any view lookup, so mHour and mMinute already hold the corrected time when
		// the first display is drawn.
		this.initTokenTime();
		token_time_fix_label = (TextView) findViewById(R.id.cur_token_time_label);
		if (token_time_fix_label == null) {
			Log.e(TAG, "cannot find the view by id R.id.cur_token_time_label .");
			// Each lookup runs only if the one before it succeeded, so the refresh thread starts
			// only when every view has been found.
			this.finish();
		} else {
			cur_token_date = (TextView) findViewById(R.id.cur_token_date);
			if (cur_token_date == null) {
				Log.e(TAG, "cannot find the view by id R.id.cur_token_date .");
				this.finish();
			} else {
				cur_token_time = (TextView) findViewById(R.id.cur_token_time);
				if (cur_token_time == null) {
					Log.e(TAG, "cannot find the view by id R.id.cur_token_time .");
					this.finish();
				} else {
					time_fix_tips = (TextView) findViewById(R.id.time_tix_tips);
					if (time_fix_tips == null) {
						Log.e(TAG,
								"cannot find the view by id R.id.time_tix_tips .");
						this.finish();
					} else {
						m_network_sync_btn = (Button) findViewById(R.id.auto_time_fix_btn);
						if (m_network_sync_btn == null) {
							Log.e(TAG, "cannot find the view by id R.id.auto_time_fix_btn .");
							this.finish();
						} else {
							m_network_sync_btn.setOnClickListener(this);
							m_manual_sync_btn = (Button) this
									.findViewById(R.id.manual_time_fix_btn);
							if (m_manual_sync_btn == null) {
								Log.e(TAG, "cannot find the view by id R.id.manual_time_fix_btn .");
								this.finish();
							} else {
								m_manual_sync_btn.setOnClickListener(this);
								m_date_time_updater = new Thread() {
									@Override
									public void run() {
										dateTimeUpdateThreadMain();
									}
								};
								m_date_time_updater.start();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Refreshes the displayed time once a second until the activity is destroyed; interruptions
	 * are only logged and the loop continues.
	 */
	void dateTimeUpdateThreadMain() {
		while (!isDestroyed()) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				Log.e(TAG, ex.getMessage());
			}
			// initTokenTime reads the stored offset again on each tick, so a new offset from
			// either kind of sync shows up within about a second.
			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initTokenTime();
					setUiTimeDisp();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		// Recomputes the displayed time before resuming, so it is correct straight away rather
		// than after the next tick.
		initTokenTime();
		setUiTimeDisp();
		super.onResume();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == DIALOG_WARN_BEFORE_NETWORK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.warn_this_op_need_network);
			builder.setTitle(R.string.network_time_fix_title);
			builder.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Closes the warning before checking for a network; without
									// one, only a toast is shown.
									dialog.cancel();
									if (isNetworkAvailable()) {
										startHttpTimeSync();
									} else {
										Toast.makeText(FixTime.this,
												R.string.check_network_connection,
												Toast.LENGTH_SHORT).show();
									}
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
								}
							});
			dialog = builder.create();
		} else if (id == DIALOG_TIME_PICKER) {
			// The picker opens on the offset-corrected hour and minute, in 24-hour mode.
			dialog = new TimePickerDialog(this, mTimeSetListener, mHour,
					mMinute, true);
		}
		return dialog;
	}

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHour = hourOfDay;
			mMinute = minute;
			// Keeps the current date and seconds and replaces only hour and minute; the offset is
			// measured from that same moment.
			final Date now = new Date();
			fixedTokenDate = new Date(now.getTime());
			fixedTokenDate.setHours(mHour);
			fixedTokenDate.setMinutes(mMinute);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Example: at 10:20:35, picking 10:25 makes the fixed time 10:25:35, so the
					// offset saved is 300 s.
					saveTimeFix(now, fixedTokenDate);
					setUiTimeDisp();
				}
			});
		}
	};

	private void saveTimeFix(Date curTokenTime, Date fixedTokenTime) {
		// Divides before the cast, so a large difference does not overflow int. Example: 90000 ms
		// gives 90 s.
		int seconds = (int) ((fixedTokenTime.getTime() - curTokenTime.getTime()) / 1000);
		AppSettings.setTimeFixSeconds(this, seconds);
	}

	private void setUiTimeDisp() {
		// The date comes from the real clock without the offset, while the time shows the
		// offset-corrected mHour and mMinute.
		String date = utils.timeToString(new Date(), 0, "yyyy-MM-dd");
		String time = utils.padNum(mHour) + " : " + utils.padNum(mMinute);
		cur_token_date.setText(date);
		cur_token_time.setText(time);
	}

	private void initTokenTime() {
		time_offset = AppSettings.getTimeFixSeconds(this);
		Date curTokenTime = new Date();
		// Date normalizes seconds that run past 59, so the offset carries into minutes and hours.
		// Example: an offset of 90 at 10:59:50 gives 11:01:20, so mHour is 11 and mMinute is 1.
		curTokenTime.setSeconds(curTokenTime.getSeconds() + time_offset);
		mHour = curTokenTime.getHours();
		mMinute = curTokenTime.getMinutes();
	}

	private void warnNetworkAccess() {
		this.showDialog(DIALOG_WARN_BEFORE_NETWORK);
	}

	private void startHttpTimeSync() {
		String msg = this.getResources()
				.getString(R.string.web_sync_working);
		// The dialog cannot be cancelled by the user; the join thread below dismisses it once
		// every URL has answered.
		m_prg_dlg = ProgressDialog.show(this, "", msg, false);
		get_time_by_http(m_prg_dlg);
	}

	private void get_time_by_http(final Dialog dialog) {
		Log.d(TAG, "check time by HTTP, starting.");
		// Called on the UI thread, but the requests themselves run on the threads started below.
		final String urls[] = this.getResources().getStringArray(
				R.array.web_time_sync_urls);

		if (urls.length == 0) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(FixTime.this,
							R.string.web_sync_no_urls_available,
							Toast.LENGTH_SHORT).show();
				}
			});
			return;
		}

		final int work_count = urls.length;
		final CountDownLatch pending_worker = new CountDownLatch(work_count);
		// Each worker writes only its own slot, and reads happen after await(), which sees every
		// write made before countDown().
		final Integer[] results = new Integer[work_count];

		class Worker implements Runnable {
			int m_index;
			String m_url;

			public Worker(int task_index, String task_url) {
				m_index = task_index;
				m_url = task_url;
			}

			public void run() {
				Integer delta = get_time_by_http_url(m_url);
				// record the delta.
				results[m_index] = delta;
				// Counts down even when the delta is null, so await() still returns when some URLs
				// fail.
				pending_worker.countDown();
			}
		}

		// start task
		for (int i = 0; i < work_count; ++i) {
			Thread t = new Thread(new Worker(i, urls[i]));
			t.start();
		}

		// join task
		Thread join_worker = new Thread(new Runnable() {
			@Override
			public void run() {
				// An interrupted await is simply retried until every worker has counted down.
				while (true) {
					try {
						pending_worker.await();
						int result_count = 0;
						int total_delta = 0;
						for (int i = 0; i < work_count; ++i) {
							final Integer delta = results[i];
							if (delta != null) {
								++result_count;
								total_delta += delta.intValue();
							}
						}
						if (result_count > 0) {
							// Integer division truncates toward zero. Example: deltas 5, null and
							// 8 give result_count 2, total 13, and final_delta 6.
							final int final_delta = total_delta / result_count;
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Date date = new Date();
									date.setSeconds(date.getSeconds()
											+ final_delta);
									mMinute = date.getMinutes();
									mHour = date.getHours();
									AppSettings
											.setTimeFixSeconds(FixTime.this, final_delta);
									Toast.makeText(FixTime.this,
											R.string.time_fix_success,
											Toast.LENGTH_SHORT).show();
									setUiTimeDisp();

								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(FixTime.this,
											R.string.web_sync_no_result,
											Toast.LENGTH_SHORT).show();
								}
							});
						}
						// The progress dialog is dismissed in both branches, from this background
						// thread.
						dialog.dismiss();
						break;
					} catch (InterruptedException e) {
						continue;
					}
				}
			}
		});
		join_worker.start();
	}

	private Integer get_time_by_http_url(String urlstr) {
		Integer result = null;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			// Sets a 3000 ms limit on opening the connection only.
			int timeoutConnection = 3000;
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpClient httpclient = new DefaultHttpClient(httpParameters);
			// A HEAD request is enough, since only the response's Date header is read.
			HttpHead httpget = new HttpHead(urlstr);
			HttpResponse response = httpclient.execute(httpget);
			Header date_header = response.getFirstHeader("date");
			if (date_header != null) {
				String date_str = date_header.getValue().trim();
				Log.d(TAG, "got date string: " + date_str);
				Date date = utils.parseHttpDateString(date_str);
				if (date == null) {
					Log.w(TAG, "cannot parse date string: " + date_str);
				} else {
					// Server time minus local time, in seconds. Example: a server at 12:00:30
					// against a local 12:00:00 gives 30.
					result = (int) ((date.getTime() - System
							.currentTimeMillis()) / 1000);
				}
			}
		} catch (IOException ex) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(FixTime.this, R.string.connection_timeout, Toast.LENGTH_LONG).show();
				}
			});
			// An I/O failure leaves the result null, so the average skips it.
		}
		return result;
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// Returns true whenever the platform reports an active network, whatever its connected
		// state.
		return (ni != null);
	}

	@Override
	public void onClick(View v) {
		// Two separate checks rather than else-if, since one view cannot match both ids.
		if (v.getId() == m_network_sync_btn.getId()) {
			this.warnNetworkAccess();
		}

		if (v.getId() == m_manual_sync_btn.getId()) {
			showDialog(DIALOG_TIME_PICKER);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

}
