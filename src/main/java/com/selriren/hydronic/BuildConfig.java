package com.selriren.hydronic;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
