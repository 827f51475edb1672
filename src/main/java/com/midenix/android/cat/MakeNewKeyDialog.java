/*
 * Base dialog that holds the new-key listener and a success flag. markNewKeySuccessAndReport shows
 * the saved-key message and sets the flag, and notifyNewKeyDone later passes that flag to the
 * listener.
 */
package com.midenix.android.cat;

import android.app.Dialog;
import android.content.Context;

public class MakeNewKeyDialog extends Dialog {
  private static final String TAG = "MakeNewKeyDialog";

  boolean m_new_key_success = false;
  MakeNewKeyInterface.NewKeyEventListener m_new_key_listener;

  public MakeNewKeyDialog(Context context, MakeNewKeyInterface.NewKeyEventListener new_key_listener) {
    super(context);
    m_new_key_listener = new_key_listener;
  }

  protected void notifyNewKeyDone() {
    // Reports false unless markNewKeySuccessAndReport ran first.
    m_new_key_listener.onNewKeyDone(m_new_key_success);
  }

  void markNewKeySuccessAndReport(long key_id, String key_name) {
    // The worker is built only for its reportNewKeySucceeded and is never started.
    new DownloadKeyWorker(getContext(), null, null).reportNewKeySucceeded(getContext(), key_id, key_name);

    m_new_key_success = true;
  }
}
