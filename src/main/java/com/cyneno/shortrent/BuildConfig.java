package com.cyneno.shortrent;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
