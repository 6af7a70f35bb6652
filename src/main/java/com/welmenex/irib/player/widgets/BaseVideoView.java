/*
 * Wraps a MediaPlayer in a RelativeLayout that holds a full-size SurfaceView, and keeps the
 * player's state itself in currentState, which every control method reads before it touches the
 * player. setVideoURI releases any earlier player, builds a new one and prepares it
 * asynchronously. onPrepared, onCompletion and onError then move the state on and pass the events
 * to showDuration and the listeners. The control methods throw, or return quietly, instead of
 * calling the player in a state where it cannot act. The surface callbacks keep the holder, so the
 * display is attached whichever comes first, the surface or the player. Detaching the view
 * releases the player.
 */
package com.welmenex.irib.player.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * The video surface with its MediaPlayer. It keeps the player's state, prepares the stream given to
 * setVideoURI, and reports preparation, completion and errors to its subclass and listeners.
 */
public class BaseVideoView extends RelativeLayout implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The states of the MediaPlayer, as its documentation names them.
     */
    public enum PlaybackState {
        /**
         * The class moves through these in order: IDLE at construction, INITIALIZED then PREPARING
         * inside setVideoURI, PREPARED in onPrepared, STARTED and PAUSED from start and pause,
         * PLAYBACKCOMPLETED at the end of the stream, ERROR on a player error and END once
         * released.
         */
        IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACKCOMPLETED, ERROR, END
    }

    protected Context context;
    /**
     * Only setFullscreen uses it; until setActivity is called, a fullscreen change just records
     * the flag.
     */
    protected Activity activity;
    protected MediaPlayer player;
    protected SurfaceView surfaceView;

    /**
     * The only record of the player's state; the control methods decide from it, never by asking
     * the player.
     */
    private PlaybackState currentState = PlaybackState.IDLE;
    private boolean fullscreen;
    /**
     * Null until the surface exists and again after it is destroyed; it is kept so that
     * setVideoURI can attach a player created after the surface.
     */
    private SurfaceHolder surfaceHolder;
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnErrorListener errorListener;

    public BaseVideoView(Context context) {
        super(context);
        init(context);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs from every constructor, so initControls is called while the BaseVideoView constructor
     * is still running; a subclass's own field initialisers have not run yet then, and
     * initControls must not rely on them.
     */
    private void init(Context context) {
        this.context = context;
        surfaceView = new SurfaceView(context);
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(surfaceView, params);
        // Registering the callback is what lets surfaceCreated and surfaceDestroyed attach and
        // detach the display.
        surfaceView.getHolder().addCallback(this);
        initControls();
    }

    /**
     * Called once the surface is in place; subclasses add their controls here.
     */
    protected void initControls() {
    }

    /**
     * Called when the video is prepared, so a subclass can show its length.
     */
    protected void showDuration() {
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public PlaybackState getCurrentState() {
        return currentState;
    }

    /**
     * Drops any earlier player and prepares the stream at uri in the background; onPrepared follows.
     */
    public void setVideoURI(Uri uri) throws IOException {
        // release sets END, so if setDataSource below throws IOException the state stays END and
        // start throws until a later call succeeds.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // When the surface does not exist yet, surfaceCreated attaches it later.
        if (surfaceHolder != null) player.setDisplay(surfaceHolder);
        player.setDataSource(context, uri);
        currentState = PlaybackState.INITIALIZED;
        player.prepareAsync();
        currentState = PlaybackState.PREPARING;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * These are the states in which the player has a stream ready. PLAYBACKCOMPLETED counts, so a
     * finished video can still be seeked or started again.
     */
    private boolean isReady() {
        return player != null && (currentState == PlaybackState.PREPARED || currentState == PlaybackState.STARTED
                || currentState == PlaybackState.PAUSED || currentState == PlaybackState.PLAYBACKCOMPLETED);
    }

    /**
     * Throws IllegalStateException when there is no player to start (none set, stopped, failed or
     * released). While the stream is still being prepared it does nothing; the prepared listener
     * starts it.
     */
    public void start() {
        // INITIALIZED and PREPARING pass this check and reach the quiet return below.
        if (player == null || currentState == PlaybackState.IDLE || currentState == PlaybackState.STOPPED
                || currentState == PlaybackState.ERROR || currentState == PlaybackState.END) {
            throw new IllegalStateException("No prepared video to start in state " + currentState);
        }
        if (!isReady()) return;
        player.start();
        currentState = PlaybackState.STARTED;
    }

    public void pause() {
        // Pausing twice, or before start, throws. The check also covers a null player, because the
        // state is never STARTED while there is no player.
        if (currentState != PlaybackState.STARTED) {
            throw new IllegalStateException("Not playing, in state " + currentState);
        }
        player.pause();
        currentState = PlaybackState.PAUSED;
    }

    /**
     * Throws IllegalStateException before the video is prepared.
     */
    public void seekTo(int msec) {
        if (!isReady()) {
            throw new IllegalStateException("Cannot seek in state " + currentState);
        }
        player.seekTo(msec);
    }

    public boolean isPlaying() {
        // Reads the tracked state, so it turns false as soon as the completion or error callback
        // has set the state.
        return player != null && currentState == PlaybackState.STARTED;
    }

    /**
     * 0 until the video is prepared.
     */
    public int getCurrentPosition() {
        return isReady() ? player.getCurrentPosition() : 0;
    }

    /**
     * -1 until the video is prepared.
     */
    public int getDuration() {
        return isReady() ? player.getDuration() : -1;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    /**
     * Fullscreen turns the screen to landscape and hides the status bar; leaving it gives both back.
     */
    public void setFullscreen(boolean fullscreen) {
        // The flag is stored before the activity check, so isFullscreen reports the request even
        // when no window was changed.
        this.fullscreen = fullscreen;
        if (activity == null) return;
        if (fullscreen) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set first, so showDuration and the listener already see a prepared video:
        // getDuration returns the real length and start plays.
        currentState = PlaybackState.PREPARED;
        showDuration();
        // A listener that calls start here begins playback; a start made during PREPARING only
        // returned.
        if (preparedListener != null) preparedListener.onPrepared(mediaPlayer);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Playback stops but the player is kept. isReady stays true, so start plays again and
        // seekTo still works.
        currentState = PlaybackState.PLAYBACKCOMPLETED;
    }

    /**
     * The listener's answer is returned; false (no listener) lets the player report completion too.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // From here start throws until setVideoURI builds a new player.
        currentState = PlaybackState.ERROR;
        // With no listener the result is false; MediaPlayer then calls onCompletion, which
        // replaces ERROR with PLAYBACKCOMPLETED, a state isReady accepts.
        return errorListener != null && errorListener.onError(mediaPlayer, what, extra);
    }

    /**
     * Sets END even when there was no player. A view that was detached, or whose setVideoURI
     * failed, needs a new setVideoURI before start works.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        currentState = PlaybackState.END;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The player is released with the view; its state is END from here on.
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // A player made before the surface gets its display here.
        if (player != null) player.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        // The player's display is cleared together with the kept holder; the next surfaceCreated
        // attaches the new surface.
        if (player != null) player.setDisplay(null);
    }
}
