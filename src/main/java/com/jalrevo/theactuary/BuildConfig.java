package com.jalrevo.theactuary;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
