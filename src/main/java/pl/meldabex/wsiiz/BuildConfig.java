package pl.meldabex.wsiiz;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
