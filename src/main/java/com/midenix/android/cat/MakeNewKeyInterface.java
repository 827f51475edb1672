/*
 * Holds the callback that reports whether key creation succeeded.
 */
package com.midenix.android.cat;

public  class MakeNewKeyInterface {
	public interface NewKeyEventListener {
	  void onNewKeyDone(boolean success);
	}
}
