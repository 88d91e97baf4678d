/*
 * Robolectric tests for what happens when a channel in the list is tapped. Stream channels go to
 * MX Player when it is installed. Otherwise the app offers its own Rtsp player, or the store page
 * when that offer is declined. Links of the ext and YouTube kinds open their URL, and other kinds
 * are first resolved through the server into a stream URL. The last two tests drive the Rtsp
 * activity through its buffering, prepared, control toggling, back handling and error states using
 * the VideoView shadow's listeners.
 */
package com.am.tar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends ChannelListBase {

    /**
     * Clicks the row at the channel's index in the adapter without a view, which is enough to call
     * the list's item-click listener.
     */
    private static void tap(ActChList list, String name) {
        ListView lv = list.findViewById(R.id.lv_data);
        int position = names(list).indexOf(name);
        lv.performItemClick(null, position, position);
    }

    /** Taps the channel, waits for the built-in player's offer and answers it. */
    private static Intent answerMx(ActChList list, String name, int button) throws InterruptedException {
        // The offer dialog appears only after the tap's work is done, so the test waits for its
        // message before pressing a button.
        String offer = list.getString(R.string.mx);
        tap(list, name);
        AppStart.waitFor(() -> offer.equals(dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idles the looper so the button's posted work starts its activity before the intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(list).getNextStartedActivity();
    }

    @Test
    public void withoutMxAStreamOffersTheBuiltInPlayerOrTheStore() throws Exception {
        ActChList list = openList();
        Intent rtsp = answerMx(list, "Nile News", AlertDialog.BUTTON_POSITIVE);
        assertEquals(Rtsp.class.getName(), rtsp.getComponent().getClassName());
        // The Rtsp player gets the stream URL and the channel name in its own extras.
        assertEquals("http://stream.example/live/nile.m3u8", rtsp.getStringExtra(Rtsp.PATH_EXTRA));
        assertEquals("Nile News", rtsp.getStringExtra(Rtsp.TITLE_EXTRA));

        Intent store = answerMx(list, "Sport One", AlertDialog.BUTTON_NEGATIVE);
        // Declining the built-in player sends the user to MX Player's store page.
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", store.getDataString());
    }

    @Test
    public void withMxInstalledAStreamGoesToIt() throws Exception {
        PackageInfo mx = new PackageInfo();
        mx.packageName = "com.mxtech.videoplayer.ad";
        // Registering this package name in the package manager is enough for the list to see MX as
        // installed, so no offer dialog appears.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(mx);
        ActChList list = openList();
        tap(list, "Sport One");
        Intent play = shadowOf(list).getNextStartedActivity();
        // MX is launched by its screen class, with the stream as data and the name in a title
        // extra.
        assertEquals("com.mxtech.videoplayer.ad.ActivityScreen", play.getComponent().getClassName());
        assertEquals("rtsp://stream.example/sport1", play.getDataString());
        assertEquals("Sport One", play.getStringExtra("title"));
    }

    @Test
    public void extAndYoutubeLinksOpenTheirUrl() throws Exception {
        ActChList list = openList();
        tap(list, "World Info");
        Intent ext = shadowOf(list).getNextStartedActivity();
        // Ext and YouTube channels open their URL with ACTION_VIEW, with no player offer.
        assertEquals(Intent.ACTION_VIEW, ext.getAction());
        assertEquals("http://www.example/world-info", ext.getDataString());
        tap(list, "Tube Sport");
        assertEquals("https://www.youtube.com/watch?v=abc123", shadowOf(list).getNextStartedActivity().getDataString());
    }

    @Test
    public void resolvedLinksPlayTheirStream() throws Exception {
        ActChList list = openList();
        // These channels are resolved through the server first, and only the resolved stream URL
        // reaches the player.
        assertEquals("http://live.example:7777/chan5.m3u8?user=viewer&session=sess42",
                answerMx(list, "Gulf Live", AlertDialog.BUTTON_POSITIVE).getStringExtra(Rtsp.PATH_EXTRA));
        assertEquals("http://cdn.example/live/chan6.m3u8",
                answerMx(list, "Cairo Sport", AlertDialog.BUTTON_POSITIVE).getStringExtra(Rtsp.PATH_EXTRA));
        assertEquals("http://cdn.example/live/chan7.m3u8",
                answerMx(list, "Atlas TV", AlertDialog.BUTTON_POSITIVE).getStringExtra(Rtsp.PATH_EXTRA));
    }

    @Test
    public void anUnresolvedLinkPlaysNothingAndNoNetworkShowsTheError() throws Exception {
        ActChList list = openList();
        // Without the server, Gulf Live's link cannot be resolved.
        server.stop();
        tap(list, "Gulf Live");
        // The progress dialog closes, no activity starts and no error dialog is shown.
        AppStart.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(list).getNextStartedActivity());
        assertNull(dialogMessage());

        ConnectivityManager cm = list.getSystemService(ConnectivityManager.class);
        // With no network the tap goes straight to the connection message.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(list, "Nile News");
        assertEquals("No Iternet connect!", dialogMessage());
    }

    private Rtsp player() throws Exception {
        // Reaches the player as a user would, by accepting the offer for Nile News, then builds
        // Rtsp from that intent.
        Intent intent = answerMx(openList(), "Nile News", AlertDialog.BUTTON_POSITIVE);
        return Robolectric.buildActivity(Rtsp.class, intent).setup().get();
    }

    private static String message(Rtsp rtsp) {
        // The text of the message panel, or null while the panel is not visible.
        return rtsp.findViewById(R.id.ly_msg).getVisibility() == View.VISIBLE
                ? ((TextView) rtsp.findViewById(R.id.txt_msg)).getText().toString() : null;
    }

    private static void press(Rtsp rtsp, int action) {
        // The key event is built from an action and a key code only, which is enough for the
        // activity's key dispatch.
        rtsp.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void rtspBuffersUntilPreparedThenTogglesItsControls() throws Exception {
        Rtsp rtsp = player();
        VideoView video = rtsp.findViewById(R.id.vid_view);
        ShadowVideoView shadow = shadowOf(video);
        assertEquals("http://stream.example/live/nile.m3u8", shadow.getVideoURIString());
        // The buffering message stays until the video is prepared.
        assertEquals(rtsp.getString(R.string.buffer), message(rtsp));

        // The shadow does not prepare videos, so the test calls the prepared listener itself.
        shadow.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertNull(message(rtsp));
        MediaController controls = ReflectionHelpers.getField(rtsp, "mediaController");
        assertTrue(controls.isShowing());
        // A single ACTION_DOWN at (1,1) is reused for each tap, and each one toggles the controls.
        MotionEvent touch = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
        video.dispatchTouchEvent(touch);
        assertFalse(controls.isShowing());
        video.dispatchTouchEvent(touch);
        assertTrue(controls.isShowing());

        // The first back press, down then up, only hides the controls. The second finishes the
        // player.
        press(rtsp, KeyEvent.ACTION_DOWN);
        press(rtsp, KeyEvent.ACTION_UP);
        assertFalse(controls.isShowing());
        assertFalse(rtsp.isFinishing());
        press(rtsp, KeyEvent.ACTION_DOWN);
        press(rtsp, KeyEvent.ACTION_UP);
        assertTrue(rtsp.isFinishing());
    }

    @Test
    public void rtspShowsTheErrorWhenPlaybackFails() throws Exception {
        Rtsp rtsp = player();
        VideoView video = rtsp.findViewById(R.id.vid_view);
        // The error listener is called directly, like a playback failure.
        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(rtsp.getString(R.string.error_ch), message(rtsp));
        // On error the video is hidden and the error_ch text shown.
        assertEquals(View.INVISIBLE, video.getVisibility());
    }
}
