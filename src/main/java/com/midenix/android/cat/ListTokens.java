/*
 * Shows stored OTP keys in a single-choice list; tapping a row saves its id as the selected key in
 * the "key_pref" preferences and closes the screen. The list is rebuilt from KeyStore on every
 * start and whenever the KeyStore listener reports a list change, while a selection change only
 * re-checks a row. The listener is registered in onCreate and removed in onDestroy. When the store
 * is empty, MakeNewKey is launched. The menus open key creation, help and key details.
 */
package com.midenix.android.cat;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.OTPKey;

import java.util.ArrayList;

public class ListTokens extends ListActivity
  implements KeyStore.KeyChangeListener, View.OnClickListener {
  private static final String TAG = "ListTokens";

  /**
   * Holds OTPKey objects; with this row layout ArrayAdapter shows each key's toString().
   */
  ArrayAdapter<OTPKey> m_adapter;
  Button m_use_selected_btn;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Paired with unregisterKeyChangeListener in onDestroy, so callbacks arrive for the whole life
    // of the activity.
    KeyStore.registerKeyChangeListener(this);

    setContentView(R.layout.token_list);

    getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

    m_adapter = new ArrayAdapter<OTPKey> (this,
                  android.R.layout.simple_list_item_single_choice);
    setListAdapter(m_adapter);

    registerForContextMenu(getListView());
  }

  @Override
  protected void onStart(){
    super.onStart();

    // Reloading on every start makes keys added in MakeNewKey appear when the user returns here.
    update_key_list();
  }

  @Override
  public void
  onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menu_info) {
    super.onCreateContextMenu(menu, v, menu_info);

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.token_list_context, menu);
  }

  @Override
  protected void
  onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    // The position indexes m_adapter directly because it is the list's adapter.
    long key_id = m_adapter.getItem(position).getId();

    SharedPreferences settings = getSharedPreferences("key_pref", MODE_PRIVATE);
    KeyStore.setSelectedKeyId(settings, key_id);

    finish();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // info.position is the row that was long-pressed.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

    boolean done = false;

    switch (item.getItemId()) {
    case R.id.details :
      Intent new_intent = new Intent(this, ShowTokenDetails.class);
      long key_id = m_adapter.getItem(info.position).getId();
      new_intent.putExtra(MyIntent.EXTRA_KEY_ID, key_id);
      startActivity(new_intent);
      done = true;
      break;
    }

    // Unhandled ids fall through to the framework.
    if (!done)
      done = super.onContextItemSelected(item);

    return done;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.token_list, menu);

    return(super.onCreateOptionsMenu(menu));
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Starts true so that the two handled ids report the event as consumed.
    boolean done = true;

    switch (item.getItemId()) {
      case R.id._new:
        Intent new_key_intent = new Intent(this, MakeNewKey.class);
        startActivity(new_key_intent);
        break;
      case R.id.help:
        Intent help_intent = new Intent(this, HelpApp.class);
        startActivity(help_intent);
        break;
        default:
        done = super.onOptionsItemSelected(item);
    }

    return done;
  }

  void update_key_list() {
    KeyStore ks = new KeyStore(this, new KeyStoreEventsDefault(this));
    // An empty store opens MakeNewKey, but the list below is still refreshed.
    if (ks.getAllKeys(DefaultOTPPropsImpl.get()).size() == 0) {
      Intent new_key_intent = new Intent(this, MakeNewKey.class);
      startActivity(new_key_intent);
    }

    // A negative position means no row is selected. In that case the key reported by
    // utils.getOTPKey is used instead, and -1 remains when that is null or throws.
    int selected_pos = getSelectedItemPosition();
    long selected_key_id = -1;
    if(selected_pos >= 0) {
      selected_key_id = m_adapter.getItem(selected_pos).getId();
    }

    if(selected_key_id < 0) {
      OTPKey current_key = null;
      try {
         current_key = com.prirelix.android.token.utils.getOTPKey(this, new KeyStoreEventsDefault(this),
            DefaultOTPPropsImpl.get());
      }
      catch (SQLException e) {
        utils.ToastReportException(this, e);
      }
      if(current_key != null)
        selected_key_id = current_key.getId();
    }

    try {
      ArrayList<OTPKey> key_list = ks.getAllKeys(DefaultOTPPropsImpl.get());
      // Cleared only after getAllKeys succeeds, so an SQLException leaves the previous rows in
      // place.
      m_adapter.clear();
      for(OTPKey key : key_list)
        m_adapter.add(key);
    }
    catch (SQLException e) {
      utils.ToastReportException(this, e);
    }

    // Rows are matched again by id, because positions may shift after the reload.
    onKeySelected(selected_key_id);
  }

  /**
   * Linear search by id. For example, with adapter ids [5, 9, 12] and key_id 9, row 1 is checked.
   * An id that is not found, such as -1, checks no row.
   */
  void onKeySelected(long key_id) {
    int count = m_adapter.getCount();
    int new_select_pos = -1;

    for(int i = 0; i < count; ++i) {
      OTPKey key = m_adapter.getItem(i);
      if(key.getId() == key_id) {
        new_select_pos = i;
        break;
      }
    }

    if(new_select_pos >= 0) {
      getListView().setItemChecked(new_select_pos, true);
    if(m_use_selected_btn != null)
        m_use_selected_btn.setEnabled(true);
    }
    else if (m_use_selected_btn != null)
        m_use_selected_btn.setEnabled(false);

  }

  // what: 3 = selected key changed; 1, 2, 4 = key list changed
  @Override
  public void
  onKeyChanged(final int what, final long key_id) {
    // Both branches post to the UI thread, because the adapter and the list view may only be
    // touched there; runOnUiThread runs the task at once if already on it.
    if(what == 3) {
      runOnUiThread(new Runnable() {
        public void run() {
          onKeySelected(key_id);
        }
      });
    }
    else if(
      what == 1 ||
      what == 2 ||
      what == 4) {
      runOnUiThread(new Runnable() {
        public void run() {
          update_key_list();
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onDestroy() {
    KeyStore.unregisterKeyChangeListener(this);
    super.onDestroy();
  }

  @Override
  public void onClick(View v) {
  }
}
