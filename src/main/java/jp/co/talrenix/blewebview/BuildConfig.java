package jp.co.talrenix.blewebview;

/** As Android's build generates it for a debug build: only the field that the code reads. */
public final class BuildConfig {
    public static final boolean DEBUG = true;
}
