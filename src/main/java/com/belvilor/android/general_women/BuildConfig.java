package com.belvilor.android.general_women;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
