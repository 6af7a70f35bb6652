/*
 * A single callback that StatusFragment's retry button calls to reload a screen.
 */
package com.welmenex.irib.core;

/**
 * A screen that can load its content again, as the status view's retry button asks it to.
 */
public interface LoadingStateListener {
    void refreshContent();
}
