/*
 * Plays one stream full screen. onCreate reads the link, caption, start offset and product id from
 * the launch intent. It then asks the server for an intro banner for that product and prepares the
 * video layout. When the stream is prepared it starts, the banner and loading view are hidden, and
 * the user may be offered a resume from the position that onPause stored in preferences under the
 * product id. A single Handler runs the auto-hide chain: touches reschedule autoHideTask, which
 * hides the action bar and controls and then posts hideSystemUiTask to go immersive.
 */
package com.welmenex.irib.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welmenex.irib.AppUtils;
import com.welmenex.irib.core.Analytics;
import com.welmenex.irib.core.ApiRequest;
import com.welmenex.irib.market.model.Option;
import com.welmenex.irib.player.context.AudioContextWrapper;
import com.welmenex.irib.player.widgets.FullscreenVideoLayout;
import com.welmenex.irib.profile.ProfileHelper;
import com.welmenex.mobiletv.Namaz.R;

import ir.yrajabi.AppState;
import ir.yrajabi.BetterActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class FullscreenPlayerActivity extends BetterActivity implements ApiRequest.ApiCallback,
        View.OnClickListener {

    FullscreenVideoLayout videoLayout;
    ImageView introImage;
    /**
     * Intro banner from the server response: key holds the link opened on tap and value holds the
     * image URL.
     */
    Option intro;

    private View videoView;
    private View loadingView;
    private final Handler handler = new Handler();
    private boolean controlsShown;
    /**
     * Set only when the user accepts the resume prompt. Declining leaves it false, so a later
     * prepare can prompt again.
     */
    private boolean resumeDialogShown;

    /**
     * Offset passed to seekTo, read from the intent. It is 0 when the extra is absent, which skips
     * the initial seek.
     */
    private int startTime;
    private String streamLink;
    /**
     * Preference key for the saved position and the product parameter of the intro request.
     */
    private String productId;

    @Override
    protected void attachBaseContext(Context context) {
        // Wrapping the base context here, before any view exists, routes audio-service lookups
        // made through this activity to the application context.
        super.attachBaseContext(new AudioContextWrapper(context));
    }

    /**
     * Swallows IllegalStateException so that seeks from prepareVideo and the resume prompt are
     * only logged instead of ending the activity.
     */
    void seekTo(int msec) {
        try {
            videoLayout.seekTo(msec);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any pending autoHideTask before posting, so at most one is queued and each call
     * pushes the hide back. Example: touches at t=0 and t=2000 with the 3000 ms delay hide at
     * t=5000.
     */
    private void scheduleHide(final int delay) {
        handler.removeCallbacks(autoHideTask);
        handler.postDelayed(autoHideTask, delay);
    }

    private final Runnable hideSystemUiTask = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public final void run() {
            // Enters sticky immersive mode on the video view, hiding the status and navigation
            // bars while the layout stays stable.
            videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    private final Runnable autoHideTask = new Runnable() {
        @Override
        public final void run() {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            videoLayout.hideControls();
            controlsShown = false;

            // Drops any queued showControlsTask so the controls do not come back right after being
            // hidden.
            handler.removeCallbacks(showControlsTask);
            handler.postDelayed(hideSystemUiTask, 300);
        }
    };

    /**
     * Applies system UI flags through the view: 0 (SYSTEM_UI_FLAG_VISIBLE) shows the system bars, 2
     * (SYSTEM_UI_FLAG_HIDE_NAVIGATION) hides the navigation bar.
     */
    private void applyViewMode(View view, int mode) {
        view.setSystemUiVisibility(mode);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fullscreen_intro_image) {
            String introUri = intro.key;
            // The link opens only when it is longer than three characters, which rules out null
            // and empty values.
            if (introUri != null && introUri.length() > 3) {
                Intent intent_browser = new Intent(Intent.ACTION_VIEW);
                intent_browser.setData(Uri.parse(introUri));
                startActivity(intent_browser);
            }
        } else if (view.getId() == R.id.fullscreen_title_layout) {
            applyViewMode(view, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fullscreen_video_player_layout);

        videoLayout = (FullscreenVideoLayout) findViewById(R.id.videoview);
        videoLayout.setActivity(this);
        videoLayout.setGestureListener(this);
        // This call goes through the layout's overridden setOnTouchListener, which stores the
        // listener and calls it from the layout's own onTouch after toggling the controls.
        videoLayout.setOnTouchListener(touchListener);
        // Controls begin visible; autoHideTask sets this back to false.
        controlsShown = true;
        videoView = videoLayout;


        LinearLayout fullscreenTitleLayout = (LinearLayout) findViewById(R.id.fullscreen_title_layout);
        applyViewMode(fullscreenTitleLayout, View.SYSTEM_UI_FLAG_VISIBLE);
        fullscreenTitleLayout.setOnClickListener(this);

        introImage = (ImageView) findViewById(R.id.fullscreen_intro_image);
        introImage.setOnClickListener(this);

        loadingView = findViewById(R.id.fullscreen_stream_loading);

        // Without extras, no stream is prepared and no intro request is sent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            streamLink = extras.getString("streamLink");

            String caption = extras.getString("caption");
            if (caption != null) {
                TextView fullscreenTitle = (TextView) findViewById(R.id.fullscreen_title);
                AppUtils.setTextOrHide(fullscreenTitle, caption);
            }
            setTitle(caption);

            startTime = extras.getInt("productStartTime");

            // The two-argument getString returns "" instead of null when the extra is missing, so
            // the length checks here and in onPrepared need no null test.
            productId = extras.getString("productID", "");
            if (productId.length() > 0) {
                Map<String, String> paramMap = new HashMap<>();
                paramMap.put("product", productId);
                // The answer arrives in onResponse; failures arrive in onRequestFailed or
                // onConnectionError.
                new ApiRequest(this,
                        ProfileHelper.addAuthParams(this, paramMap),
                        6,
                        this, false).execute(BetterActivity.getRequestTag(), false, 0);
            }

            // Preparation begins after the request is sent, so the response can come before or
            // after playback starts, which is why onResponse checks isPlaying.
            prepareVideo();
        }
    }

    private void prepareVideo() {
        // Returns at once when streamLink is null, so onPrepared only runs after productId was
        // read with its "" default. A failing setVideoURI is only logged, and the listeners are
        // still attached.
        if (streamLink != null) {
            try {
                videoLayout.setVideoURI(Uri.parse(streamLink));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A stream that cannot be loaded or played ends the loading and says so.
            videoLayout.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public final boolean onError(MediaPlayer player, int what, int extra) {
                    loadingView.setVisibility(View.GONE);
                    showMessage(R.string.network_null_response, MessageType.ERROR);
                    return true;
                }
            });
            videoLayout.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer player) {
                    introImage.setVisibility(View.GONE);
                    loadingView.setVisibility(View.GONE);
                    videoLayout.start();

                    // Offer to resume from the last saved position of this product
                    if (!resumeDialogShown && productId.length() > 0) {
                        // Reads the position onPause saved for this product; a value of 0 or less
                        // brings no prompt.
                        final int position = AppUtils.getPrefInt(FullscreenPlayerActivity.this, productId);
                        if (position > 0) {
                            BetterActivity.showConfirmDialog(FullscreenPlayerActivity.this,
                                    R.string.dialog_player_resume_title, R.string.dialog_player_resume_prompt, 0,
                                    R.string.dialog_yes, R.string.dialog_no,
                                    new Callable<Boolean>() {
                                        @Override
                                        public Boolean call() throws Exception {
                                            seekTo(position);
                                            resumeDialogShown = true;
                                            return true;
                                        }
                                    }, null, true);
                        }
                    }
                }
            });
            // Seeks to the intent's start offset right after the URI is set, without waiting for
            // onPrepared.
            if (startTime > 0) seekTo(startTime);
        }
    }

    @Override
    public final void onResponse(final int requestId, final JSONObject response) {
        // The banner is shown only when the app state does not skip intros and the video is not
        // playing, so a response that arrives during playback is ignored.
        if (!AppState.skipIntro && !videoLayout.isPlaying()) {
            intro = new Option();
            try {
                JSONObject json = response.getJSONObject("intro");
                intro.key = json.optString("uri");
                intro.value = json.optString("image");
                Glide.with(this).load(intro.value).into(introImage);
            } catch (Exception e) {
                e.printStackTrace();
            }
            introImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final boolean onRequestFailed(int requestId, boolean usedDiskCache) {
        // Failures are absorbed by returning true; playback does not depend on this request.
        return true;
    }

    @Override
    public final boolean onConnectionError(int requestId) {
        return true;
    }

    private final Runnable showControlsTask = new Runnable() {
        @Override
        public final void run() {
            videoLayout.showControls();
        }
    };

    private final View.OnTouchListener touchListener =
            new View.OnTouchListener() {
                @Override
                public final boolean onTouch(View view, MotionEvent motionEvent) {
                    // Every touch on the video pushes the auto-hide 3000 ms ahead. Returning false
                    // lets the layout's own touch handling continue.
                    scheduleHide(3000);
                    return false;
                }
            };

    @Override
    protected void onPause() {
        // Stores the position under the product id, so the next onPrepared for that product can
        // offer to resume there.
        AppUtils.putPrefInt(this, productId, videoLayout.getCurrentPosition());
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The 100 ms delay hides the bars and controls almost as soon as the first layout is done.
        scheduleHide(100);
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            videoLayout.start();
        } catch (IllegalStateException e) {
            // If starting throws IllegalStateException, the stream is set up again from
            // streamLink.
            prepareVideo();
        }
    }

    @Override
    protected void onStop() {
        try {
            videoLayout.pause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Reports the screen with the shared request tag each time the activity stops.
        Analytics.trackScreen(this, BetterActivity.getRequestTag());
        super.onStop();
    }
}
