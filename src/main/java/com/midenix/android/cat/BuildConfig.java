package com.midenix.android.cat;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
