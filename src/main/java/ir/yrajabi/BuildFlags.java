package ir.yrajabi;

/**
 * This build's switches, read where the app differs between its builds.
 */
public final class BuildFlags {

    // Published on Google Play (changes the About footer)
    public static final boolean isGooglePlay = false;

    // Built as its own app rather than the vendor's multi-provider one (picks the apk name)
    public static final boolean isStandalone = true;

    // Prices and credit in the standard currency instead of coins
    public static final boolean useStandardCurrency = true;

    // The profile shows the transactions page
    public static final boolean transactionsEnabled = true;

    // The home hides its genres button
    public static final boolean hideGenres = false;
}
