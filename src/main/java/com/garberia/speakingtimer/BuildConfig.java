package com.garberia.speakingtimer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
