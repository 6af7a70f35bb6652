/*
 * Wraps a base context and overrides getSystemService so that only AUDIO_SERVICE is answered by
 * the application context, while any other name goes to the wrapped context.
 */
package com.welmenex.irib.player.context;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * Serves the audio service from the application context.
 */
public final class AudioContextWrapper extends ContextWrapper {
    public AudioContextWrapper(Context base) {
        super(base);
    }

    @Override
    public final Object getSystemService(String name) {
        if (Context.AUDIO_SERVICE.equals(name))
            return getApplicationContext().getSystemService(name);
        return super.getSystemService(name);
    }
}
