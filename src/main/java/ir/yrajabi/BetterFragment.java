/*
 * Makes the three-argument onCreateView final and forwards it to a two-argument one, so subclasses
 * build their view without the saved state. A subclass that overrides neither gets no view.
 */
package ir.yrajabi;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A support fragment whose subclasses build their view in the two-argument onCreateView. It is a
 * DialogFragment, so a screen can also be shown as a dialog (the home's genres list); added to a
 * container it is a plain fragment.
 */
public class BetterFragment extends DialogFragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }
}
