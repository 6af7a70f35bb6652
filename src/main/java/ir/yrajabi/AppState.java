package ir.yrajabi;

/**
 * State shared by the screens while the app runs.
 */
public final class AppState {

    // Set once the user has chosen to skip the player's intro image
    public static boolean skipIntro = false;
}
