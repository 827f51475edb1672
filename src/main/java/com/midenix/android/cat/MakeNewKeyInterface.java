package com.midenix.android.cat;

public  class MakeNewKeyInterface {
	interface NewKeyEventListener {
	  void onNewKeyDone(boolean success);
	}
}
