package cn.fensadex.jzgds;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
