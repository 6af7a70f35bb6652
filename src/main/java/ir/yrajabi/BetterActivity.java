/*
 * Base activity, plus static UI helpers that work with any Context. onCreate applies the saved
 * locale before the superclass sets up the screen. The helpers build toasts coloured by message
 * type and yes/no AlertDialogs, which take either click listeners or Callables. They also show
 * hints that appear once per key, because the shown state is stored in the showcase
 * SharedPreferences. The helpers are static, so fragments and other classes can call them without
 * a BetterActivity.
 */
package ir.yrajabi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welmenex.irib.AppUtils;

import java.util.concurrent.Callable;

/**
 * The app's base activity: the request tag, the message toasts, the yes/no dialogs and the
 * one-time hints.
 */
public class BetterActivity extends AppCompatActivity {

    public enum MessageType {
        INFO,
        ERROR
    }

    /**
     * A constant, so every BetterActivity returns the same tag whichever screen asks.
     */
    private static final String REQUEST_TAG = "BetterActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language chosen in the app, not the system's, is the screen's.
        AppUtils.applySavedLocale(this);
        // Applied before super.onCreate, so the locale is in place before the superclass starts
        // setting up the activity.
        super.onCreate(savedInstanceState);
    }

    /**
     * The tag the screens' requests carry, so that they can be cancelled together.
     */
    public static String getRequestTag() {
        return REQUEST_TAG;
    }

    public static void showMessage(Context context, int messageRes, int duration, MessageType type) {
        showMessage(context, context.getString(messageRes), duration, type);
    }

    /**
     * A toast whose colour tells an error from information.
     */
    public static void showMessage(Context context, CharSequence message, int duration, MessageType type) {
        // makeText gives the toast its duration; its default view is then replaced by a TextView
        // that shows the same message.
        Toast toast = Toast.makeText(context, message, duration);
        TextView text = new TextView(context);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        // The padding is in pixels, not dips.
        text.setPadding(32, 16, 32, 16);
        // ERROR and INFO differ only in this background colour.
        text.setBackgroundColor(type == MessageType.ERROR ? 0xFFC62828 : 0xFF37474F);
        toast.setView(text);
        toast.show();
    }

    public void showMessage(int messageRes, MessageType type) {
        // Always a long toast.
        showMessage(this, messageRes, Toast.LENGTH_LONG, type);
    }

    /**
     * Asks a yes/no question; a zero resource leaves out the title, icon or no button (a plain
     * message), and a null action just closes the dialog.
     */
    public static AlertDialog showConfirmDialog(Context context, int titleRes, int messageRes, int iconRes,
                                                int yesRes, int noRes,
                                                DialogInterface.OnClickListener onYes,
                                                DialogInterface.OnClickListener onNo, boolean cancelable) {
        // The message and the yes button are not checked for zero, so both must be real resources.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(messageRes)
                .setPositiveButton(yesRes, onYes)
                .setCancelable(cancelable);
        if (noRes != 0) builder.setNegativeButton(noRes, onNo);
        if (titleRes != 0) builder.setTitle(titleRes);
        if (iconRes != 0) builder.setIcon(iconRes);
        // show builds and displays the dialog, then returns it so that the caller can dismiss it
        // later.
        return builder.show();
    }

    public static AlertDialog showConfirmDialog(Context context, int titleRes, int messageRes, int iconRes,
                                                int yesRes, int noRes,
                                                Callable<Boolean> onYes, Callable<Boolean> onNo,
                                                boolean cancelable) {
        // Each Callable becomes a click listener; its Boolean result is ignored.
        return showConfirmDialog(context, titleRes, messageRes, iconRes, yesRes, noRes,
                asListener(onYes), asListener(onNo), cancelable);
    }

    /**
     * Exceptions from the action are printed and swallowed, so a failing action still lets the
     * dialog close as usual.
     */
    private static DialogInterface.OnClickListener asListener(final Callable<Boolean> action) {
        if (action == null) return null;
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    action.call();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Shows the hint next to the view once per key, and only when the condition holds.
     */
    public static void showShowcase(Activity activity, View target, int textRes, String key, boolean condition) {
        SharedPreferences prefs = activity.getSharedPreferences("showcase", Context.MODE_PRIVATE);
        // Checked before anything is stored: a false condition or a missing target leaves the key
        // unset, so the hint can still appear on a later call.
        if (!condition || target == null || prefs.getBoolean(key, false)) {
            return;
        }
        // The key counts as shown from this call on; apply writes it in the background.
        prefs.edit().putBoolean(key, true).apply();
        Toast hint = Toast.makeText(activity, textRes, Toast.LENGTH_LONG);
        int[] location = new int[2];
        target.getLocationOnScreen(location);
        // Puts the hint's top-left corner at the target's bottom-left on screen: a target at (40,
        // 300) that is 60 pixels high puts the toast at (40, 360).
        hint.setGravity(Gravity.TOP | Gravity.START, location[0], location[1] + target.getHeight());
        hint.show();
    }
}
