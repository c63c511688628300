package com.dorrara.iquizmobilecn;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
