/*
 * Adds to the base video view a bottom control bar with a seek bar, play and fullscreen buttons,
 * and elapsed and total time, plus a centred overlay showing brightness or volume during vertical
 * gestures. While playing, progressUpdater polls the position every 200 ms on a Handler shared by
 * all instances. Start, pause, completion, error and seek-bar drags start or stop that polling.
 * Touches toggle the controls and are then passed to the listener given to setOnTouchListener. The
 * GestureDetector built in setGestureListener turns swipes into 5-second seeks or brightness and
 * volume changes, so that method must run before any vertical gesture.
 */
package com.welmenex.irib.player.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welmenex.irib.player.context.GestureListener;
import com.welmenex.irib.player.context.VideoControl;
import com.welmenex.mobiletv.Namaz.R;

import java.util.Locale;

public class FullscreenVideoLayout extends BaseVideoView implements MediaPlayer.OnPreparedListener,
        View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, VideoControl {

    protected View controlsView;
    protected SeekBar seekBar;
    protected ImageButton playButton;
    protected ImageButton fullscreenButton;
    protected TextView elapsedTime;
    protected TextView totalTime;
    /**
     * Static, so one handler serves every instance; removing this instance's progressUpdater
     * leaves the polling of other instances alone.
     */
    protected static final Handler handler = new Handler();
    /**
     * The listener set from outside. It is kept here instead of being registered, and onTouch
     * calls it.
     */
    protected View.OnTouchListener touchListener;

    private View centerLayout;
    private ImageView centerImage;
    private ProgressBar centerProgress;
    private AudioManager audioManager;
    /**
     * Cached maximum of the music stream, used both as the upper bound and as the scale for volume
     * gestures.
     */
    private int maxVolume;
    private GestureDetector gestureDetector;

    public FullscreenVideoLayout(Context context) {
        super(context);
    }

    public FullscreenVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullscreenVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    /**
     * Shows the pause icon only in STARTED state and the play icon otherwise. setBackground needs
     * API 16, so older versions use setBackgroundDrawable.
     */
    private void updatePlayButton() {
        Drawable drawable;
        if (getCurrentState() == PlaybackState.STARTED) {
            drawable = context.getResources().getDrawable(R.drawable.fvl_selector_pause);
        } else {
            drawable = context.getResources().getDrawable(R.drawable.fvl_selector_play);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            playButton.setBackground(drawable);
        } else {
            playButton.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Ignores a position of 0 and any position at or past the duration. Example: 3725400 ms rounds
     * to 3725 s, which is 1 hour, 2 minutes and 5 seconds, shown as 1:02:05. 65000 ms is shown as
     * 01:05.
     */
    protected final void updateProgress() {
        int position = getCurrentPosition();
        if (position > 0 && position < getDuration()) {
            seekBar.setProgress(position);
            int currentSeconds = Math.round(position / 1000f);
            long seconds = currentSeconds % 60;
            long minutes = (currentSeconds / 60) % 60;
            long hours = (currentSeconds / 3600) % 24;

            if (hours > 0) {
                elapsedTime.setText(String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds));
            } else {
                elapsedTime.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
            }
        }
    }

    /**
     * Reposts itself every 200 ms until stopProgressUpdates removes it, so posting it twice would
     * double the polling.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            updateProgress();
            handler.postDelayed(this, 200);
        }
    };

    @Override
    protected final void initControls() {
        super.initControls();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The bar is inflated without a parent and added pinned to the bottom at full width.
        controlsView = inflater.inflate(R.layout.fullscreen_video_controls, null);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        addView(controlsView, params);

        seekBar = (SeekBar) controlsView.findViewById(R.id.vcv_seekbar);
        fullscreenButton = (ImageButton) controlsView.findViewById(R.id.vcv_img_fullscreen);
        playButton = (ImageButton) controlsView.findViewById(R.id.vcv_img_play);
        totalTime = (TextView) controlsView.findViewById(R.id.vcv_txt_total);
        elapsedTime = (TextView) controlsView.findViewById(R.id.vcv_txt_elapsed);

        RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        centerParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // Only layout_center from the adjustments layout is added, centred, and it stays hidden
        // until a vertical gesture.
        View adjustmentsView = inflater.inflate(R.layout.fullscreen_media_adjustments, null);
        centerLayout = adjustmentsView.findViewById(R.id.layout_center);
        centerLayout.setVisibility(View.GONE);
        centerImage = (ImageView) adjustmentsView.findViewById(R.id.image_center_bg);
        centerProgress = (ProgressBar) adjustmentsView.findViewById(R.id.progress_center);

        addView(centerLayout, centerParams);

        // Registers this view through the superclass, because the override of setOnTouchListener
        // only stores the listener.
        super.setOnTouchListener(this);
        playButton.setOnClickListener(this);
        fullscreenButton.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);

        // The bar stays invisible until showDuration finds the player prepared or started.
        controlsView.setVisibility(View.INVISIBLE);
    }

    /**
     * Ignores multi-pointer events and does nothing before a player exists. Each call moves the
     * position 5000 ms forward and reveals the controls.
     */
    private void stepForward(MotionEvent e) {
        if (e.getPointerCount() == 1) {
            if (player != null) {
                int pos = player.getCurrentPosition() + 5000;
                player.seekTo(pos);
                showControls();
            }
        }
    }

    /**
     * Mirrors stepForward with a 5000 ms step back.
     */
    private void stepBackward(MotionEvent e) {
        if (e.getPointerCount() == 1) {
            if (player != null) {
                int pos = player.getCurrentPosition() - 5000;
                player.seekTo(pos);
                showControls();
            }
        }
    }

    @Override
    public final void onHorizontalSeek(final MotionEvent e, float x) {
        // Only the sign of x matters, and each callback is one 5-second step. Example: x = 12.5
        // and x = 0.1 both move forward 5000 ms.
        if (x > 0) stepForward(e); else stepBackward(e);
    }

    @Override
    public final void onVerticalAdjust(final MotionEvent e, float y, final int side) {
        if (e.getPointerCount() == 1)
        {
            float percent;
            // Side 1 (the left half) selects brightness; any other side selects stream volume.
            if (side == 1) {
                centerImage.setImageResource(R.drawable.video_bright_bg);
                float bright = activity.getWindow().getAttributes().screenBrightness;
                // A brightness at or below 0.01, including a negative value for the system
                // default, is raised to 0.01 before the change is added.
                if (bright <= 0.01f) bright = 0.01f;
                centerLayout.setVisibility(View.VISIBLE);
                WindowManager.LayoutParams lpa = activity.getWindow().getAttributes();
                // Example: a brightness of 0.5 and a y of 0.2 times the scale give 0.7. The result
                // is clamped to 0.01..1.0, and the progress shows 70.
                lpa.screenBrightness = bright + (y / GestureListener.getScale(activity));
                if (lpa.screenBrightness >= 1.0f) {
                    lpa.screenBrightness = 1.0f;
                } else if (lpa.screenBrightness <= 0.01f) {
                    lpa.screenBrightness = 0.01f;
                }
                activity.getWindow().setAttributes(lpa);
                percent = lpa.screenBrightness * 100;
                centerProgress.setProgress((int) percent);
            } else {
                centerImage.setImageResource(R.drawable.video_volume_bg);
                centerLayout.setVisibility(View.VISIBLE);
                float vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if(vol < 0) vol = 0;
                // Example: volume 5 of a maximum of 15, with y equal to 0.2 of the scale, gives 5
                // + 3 = 8. The result is clamped to 0..maxVolume, and the progress shows 8 / 15 *
                // 100, cast to 53.
                int newVolume = (int) (vol + maxVolume
                        * y / GestureListener.getScale(getContext()));
                if (newVolume > maxVolume) newVolume = maxVolume;
                if (newVolume < 0) newVolume = 0;
                // Flag 0 sets the volume without showing the system volume panel; the overlay
                // shows it instead.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        newVolume, 0);
                percent = (float) (newVolume * 1.0 / maxVolume * 100);
                centerProgress.setProgress((int) percent);
            }
            // The overlay hides one second after each adjustment.
            postDelayed(new Runnable() {
                @Override
                public final void run() {
                    centerLayout.setVisibility(View.GONE);
                }
            }, 1000);
        }
    }

    @Override
    public final void start() {
        // The isPlaying guard keeps a second start from posting a second progressUpdater.
        if (!isPlaying()) {
            super.start();
            handler.postDelayed(progressUpdater, 200);
            updatePlayButton();
        }
    }

    @Override
    public final void pause() {
        if (isPlaying()) {
            stopProgressUpdates();
            super.pause();
            updatePlayButton();
        }
    }

    @Override
    protected final void showDuration() {
        super.showDuration();
        // Runs only in PREPARED or STARTED state. The bar is shown there even when the duration is
        // 0 or less, with the times left unchanged.
        if (getCurrentState() == PlaybackState.PREPARED || getCurrentState() == PlaybackState.STARTED) {
            int duration = getDuration();
            if (duration > 0) {
                // The seek bar's range is the duration in milliseconds, so its progress feeds
                // seekTo directly. Example: 5400000 ms is 5400 s, shown as 1:30:00, with the
                // elapsed text reset to 00:00:00.
                seekBar.setMax(duration);
                seekBar.setProgress(0);
                int wholeSeconds = duration / 1000;
                long seconds = wholeSeconds % 60;
                long minutes = (wholeSeconds / 60) % 60;
                long hours = (wholeSeconds / 3600) % 24;

                if (hours > 0) {
                    elapsedTime.setText("00:00:00");
                    totalTime.setText(String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds));
                } else {
                    elapsedTime.setText("00:00");
                    totalTime.setText(String.format(Locale.US, "%02d:%02d", minutes, seconds));
                }
            }
            controlsView.setVisibility(View.VISIBLE);
        }
    }

    public final void hideControls() {
        // The null check covers calls made before initControls has inflated the bar.
        if (controlsView != null)
            controlsView.setVisibility(View.INVISIBLE);
    }

    public final void showControls() {
        if (controlsView != null)
            controlsView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.vcv_img_play) {
            if (isPlaying()) pause(); else start();
        } else {
            if (isPlaying()) {
                // While playing, playback pauses around the fullscreen switch and restarts from a
                // message posted to the current thread's queue.
                pause();
                setFullscreen(!isFullscreen());
                new Handler().post(new Runnable() {
                    @Override
                    public final void run() {
                        start();
                    }
                });
            } else {
                setFullscreen(!isFullscreen());
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        super.onCompletion(mediaPlayer);
        stopProgressUpdates();
        updateProgress();
        updatePlayButton();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Polling stops on detach only when the state is END; in any other state the static
        // handler keeps posting.
        if (getCurrentState() == PlaybackState.END) {
            stopProgressUpdates();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        boolean result = super.onError(mediaPlayer, what, extra);
        stopProgressUpdates();
        updatePlayButton();
        return result;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops polling during a drag so that updateProgress does not move the thumb under the
        // finger.
        stopProgressUpdates();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        seekTo(seekBar.getProgress());
        // Polling stopped for the drag goes on while the video plays.
        if (isPlaying()) handler.postDelayed(progressUpdater, 200);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Each ACTION_DOWN toggles the bar. The result is the stored listener's, or false when
        // there is none. A false result sends the touch on to onTouchEvent.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && controlsView != null) {
            if (controlsView.getVisibility() == View.VISIBLE) {
                hideControls();
            } else {
                showControls();
            }
        }

        return touchListener != null && touchListener.onTouch(this, motionEvent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
        }
        // Always returns true so the view keeps receiving the move and up events of a gesture,
        // even before setGestureListener has created the detector.
        return true;
    }

    public void setGestureListener(Context context) {
        // The context argument only builds the detector and its GestureListener; the audio manager
        // comes from the view's own context.
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        gestureDetector = new GestureDetector(context, new GestureListener(context, this));
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        // Stores the listener instead of registering it, so this view stays the registered touch
        // listener and onTouch calls the stored one.
        touchListener = listener;
    }
}
