package com.jalledex.app;

/**
* Define some constants for debugging.
*/
public final class BuildConfig {
    public final static boolean DEBUG = true;
}
