package com.fennolor.chatitout;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
