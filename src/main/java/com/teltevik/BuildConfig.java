package com.teltevik;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
