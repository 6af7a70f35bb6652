package ir.yrajabi;

/**
 * State shared by the screens while the app runs.
 */
public final class AppState {

    // Whether the player skips its intro image; the player reads it
    public static boolean skipIntro = false;
}
