package de.zallalin.tracking;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
