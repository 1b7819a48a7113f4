package droid.eskardillo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
