/*
 * Abstract base for network key-exchange workers. The constructor keeps the context, its
 * resources, the auth code and the listener. It also installs a URL maker built from
 * init_token_without_code_url_fmt and reads the encryption flag and the hex server public key from
 * resources. reportNewKeySucceeded shows the saved-key message as a toast.
 */
package com.midenix.android.cat;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.prirelix.android.token.NetworkKeyExchangerBase;
import com.prirelix.android.token.UriMakerByFmt;

public abstract class NetworkKeyExchanger extends NetworkKeyExchangerBase {
  static final String TAG = "NetworkKeyExchanger";
  boolean m_need_abort = false;

  protected boolean m_error_stop = false;

  Resources m_res;
  Context m_context;
  protected String m_auth_code;
  protected String m_hex_svr_pub_key;
  boolean m_encrypt_data;

  public NetworkKeyExchanger(Context context,
    String auth_code, NetworkKeyExchangerBase.KeyExchangeEventListener event_listener) {
    super(event_listener);

    m_res = context.getResources();
    m_context = context;

    m_auth_code = auth_code;
    // Also assigned here after being passed to super.
    m_event_listener = event_listener;
    
    // 设置激活时连接网络的URL生成器。
    super.setUriMaker(new UriMakerByFmt(MyApp.getAppContext(), R.string.init_token_without_code_url_fmt));
    m_encrypt_data = m_res.getBoolean(R.bool.encrypt_network_data);
    m_hex_svr_pub_key = m_res.getString(R.string.svr_rsa_pubkey);
  }

  @Override
  public void reportNewKeySucceeded(Context context, long key_id, String key_name) {
    String msg;
    if(key_name != null && key_name.length() > 0) {
      String fmt = context.getResources().getString(R.string.key_saved_msg_fmt_with_name);
      // With a name the format receives the id and then the name. Without one it receives only the
      // id, for example when key_name is null or "".
      msg = String.format(fmt, key_id, key_name);
    }
    else {
      String fmt = context.getResources().getString(R.string.key_saved_msg_fmt_no_name);
      msg = String.format(fmt, key_id);
    }
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

  }
}
