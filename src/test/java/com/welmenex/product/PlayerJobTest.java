/*
 * Tests the fullscreen player as started from a free product's watch button, with
 * ShadowMediaPlayer answering for the stream. watch must run before the player is built, because
 * it registers the media info under the exact stream link the intent carries. Without that entry
 * the shadow player has no duration or prepare delay for the stream. Time moves only through
 * elapse, which idles the main looper for a set span, so preparation, playback position and
 * control hiding all advance in the test's own steps.
 */
package com.welmenex.product;

import static com.welmenex.TestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.welmenex.irib.AppUtils;
import com.welmenex.irib.market.product.ProductActivity;
import com.welmenex.irib.player.FullscreenPlayerActivity;
import com.welmenex.irib.player.widgets.FullscreenVideoLayout;
import com.welmenex.mobiletv.Namaz.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/** The fullscreen player, started from a free product's watch button. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobTest extends ProductTestBase {

    /** The player the watch button asks for; its stream is 100 s long and prepares in 1 s. */
    private static Intent watch(ProductActivity page) {
        page.findViewById(R.id.product_watch_fab).performClick();
        Intent intent = started(page);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse(intent.getStringExtra("streamLink"))), new ShadowMediaPlayer.MediaInfo(100000, 1000));
        return intent;
    }

    private static void elapse(long millis) {
        // Idling the main looper for a span runs every task due within it, including the shadow
        // player's timed events.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void streamPreparesAndStartsWithTimesAndToggleKeepsThePositionAndShowsTheIntro() {
        Intent intent = watch(openProduct(1));
        ActivityController<FullscreenPlayerActivity> controller = Robolectric.buildActivity(FullscreenPlayerActivity.class, intent).setup();
        FullscreenPlayerActivity player = controller.get();
        View intro = player.findViewById(R.id.fullscreen_intro_image);
        // The intro image is visible while the stream is still preparing.
        await(() -> intro.getVisibility() == View.VISIBLE);
        intro.performClick();
        assertEquals(Uri.parse("http://streamapp.example/web/intro1.html"), started(player).getData());

        FullscreenVideoLayout video = (FullscreenVideoLayout) player.findViewById(R.id.videoview);
        // After the 1000 ms prepare delay, playback starts and the intro is hidden.
        elapse(1000);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, intro.getVisibility());
        // The 100000 ms duration is 100 s, which is shown as 01:40.
        assertEquals("01:40", text(player, R.id.vcv_txt_total));
        elapse(5000);
        assertEquals("00:05", text(player, R.id.vcv_txt_elapsed));
        // a drag of the seek bar while playing moves the time, which then goes on
        SeekBar bar = (SeekBar) player.findViewById(R.id.vcv_seekbar);
        video.onStartTrackingTouch(bar);
        // The seek to 60000 ms plus the 2000 ms that follow give 62 s, shown as 01:02.
        bar.setProgress(60000);
        video.onStopTrackingTouch(bar);
        elapse(2000);
        assertEquals("01:02", text(player, R.id.vcv_txt_elapsed));
        player.findViewById(R.id.vcv_img_play).performClick();
        assertFalse(video.isPlaying());
        player.findViewById(R.id.vcv_img_play).performClick();
        assertTrue(video.isPlaying());
        View controls = player.findViewById(R.id.vcv_img_play);
        // The first tap hides the controls that were showing, the second shows them again, and
        // after 3000 ms they hide on their own.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(controls.isShown());
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(controls.isShown());
        elapse(3000);
        assertFalse(controls.isShown());

        controller.pause().stop().destroy();
        // Tearing the activity down stores the position in prefs under the product id "1";
        // playback had already passed 5000 ms.
        int kept = AppUtils.getPrefInt(player, "1");
        assertTrue(kept >= 5000);
        FullscreenPlayerActivity again = Robolectric.buildActivity(FullscreenPlayerActivity.class, intent).setup().get();
        elapse(1000);
        // A player reopened with a stored position asks whether to resume; its positive button
        // seeks to that position.
        AlertDialog resume = (AlertDialog) ShadowDialog.getLatestDialog();
        resume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        elapse(100);
        assertTrue(((FullscreenVideoLayout) again.findViewById(R.id.videoview)).getCurrentPosition() >= kept);
    }

    @Test
    public void withoutNetworkThePlayerIsNotStartedAndAStreamThatFailsSaysSo() {
        ProductActivity page = openProduct(1);
        ConnectivityManager connectivity = (ConnectivityManager) page.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The current network is kept so it can be restored; with none active, the watch button
        // starts nothing and shows the no-internet toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page.findViewById(R.id.product_watch_fab).performClick();
        assertNull(started(page));
        assertEquals(page.getString(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        ShadowMediaPlayer[] stream = new ShadowMediaPlayer[1];
        // The listener captures the shadow of the player the activity creates, so the test can
        // report an error through it.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> stream[0] = shadow);
        FullscreenPlayerActivity player = Robolectric.buildActivity(FullscreenPlayerActivity.class, watch(page)).setup().get();
        // A MEDIA_ERROR_IO error hides the loading view and shows the network error toast.
        stream[0].invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertEquals(View.GONE, player.findViewById(R.id.fullscreen_stream_loading).getVisibility());
        assertEquals(player.getString(R.string.network_null_response), ShadowToast.getTextOfLatestToast());
    }
}
