// Stand-in for soulwolf's MaterialRadioButton (not served here): a plain radio button, so that a
// RadioGroup keeps one of them checked.
package net.soulwolf.widget.materialradio;

import android.content.Context;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

public class MaterialRadioButton extends AppCompatRadioButton {

    public MaterialRadioButton(Context context) {
        super(context);
    }

    public MaterialRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
