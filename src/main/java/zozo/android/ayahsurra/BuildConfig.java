package zozo.android.ayahsurra;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
