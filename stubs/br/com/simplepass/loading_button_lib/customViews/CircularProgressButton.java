// Stand-in for the loading-button library's CircularProgressButton (not served here): a button that
// shows a progress state while its request runs, without the morphing animation.
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class CircularProgressButton extends AppCompatButton {

    private CharSequence idleText;
    private boolean inProgress;

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularProgressButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Enters the progress state: the label gives way to a progress mark and clicks are refused. */
    public void startAnimation() {
        if (inProgress) return;
        inProgress = true;
        idleText = getText();
        setText("…");
        setEnabled(false);
    }

    /** Back to the idle button with its label. */
    public void revertAnimation() {
        if (!inProgress) return;
        inProgress = false;
        setText(idleText);
        setEnabled(true);
    }

    /** Releases the animation's resources; this stand-in draws none, so there is nothing to free. */
    public void dispose() {
    }
}
