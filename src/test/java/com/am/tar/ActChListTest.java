/*
 * Robolectric tests for the channel-list screen, run against a local replacement server that
 * serves a temporary copy of the sample data. Each test reaches the list the way the app does,
 * through ChannelListBase.openList or startList. It then drives the list's spinners, buttons,
 * dialogs and menu, and checks the channel names the adapter holds. Several tests change the
 * served files or stop the server between openings. This shows whether the list was built from the
 * cache, the local database or a fresh fetch.
 */
package com.am.tar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.am.tar.data.Channel;
import com.am.tar.data.ChannelDatabase;
import com.am.tar.services.DownloadSrv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActChListTest extends ChannelListBase {

    /**
     * Changes a spinner's selection by position, which is how the country and language filters are
     * applied in these tests.
     */
    void select(ActChList list, int spinnerId, int position) {
        ((Spinner) list.findViewById(spinnerId)).setSelection(position);
    }

    @Test
    public void listsTheCatalogueAndTheUsersOwnChannels() throws Exception {
        // A channel the user owns is put straight into the local database, before any list is
        // opened, so the first opening must merge it with the served catalogue.
        ChannelDatabase db = new ChannelDatabase(RuntimeEnvironment.getApplication()).open(true);
        Channel own = new Channel();
        own.name = "My stream";
        own.url = "http://my.example/live.m3u8";
        db.insertChannel(own);
        db.close();
        // The own channel is expected after all seven catalogue entries, not sorted in among them.
        assertShows(openList(), with(CATALOGUE, "My stream"));
    }

    @Test
    public void usesTheCachedCatalogueWhileFreshAndTheServerAfter() throws Exception {
        // The first opening fetches and caches the catalogue, so stopping the server next proves
        // the second opening reads only the cache.
        openList();
        server.stop();
        assertShows(openList(), CATALOGUE);

        // The renamed catalogue is served by a fresh server on the same data folder.
        edit("catalogue.json", "Nile News", "Nile News HD");
        server = AppStart.serve(data.getPath());
        // Dates the last catalogue fetch 7281 seconds back, an age the assertion below expects to
        // count as stale, so the next opening goes to the server.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("last_fetch_tvs", System.currentTimeMillis() / 1000 - 7281).commit();
        // Nile News is the first catalogue entry, so the expected list is its new name followed by
        // entries 1 to 6 of CATALOGUE, unchanged.
        assertShows(openList(), with(List.of("Nile News HD"), CATALOGUE.subList(1, 7).toArray(new String[0])));
    }

    @Test
    public void errStatusOrNoServerShowsTheConnectionError() throws Exception {
        String error = RuntimeEnvironment.getApplication().getString(R.string.error_connection);
        // The config load on the main screen must finish before the catalogue file is replaced, so
        // only the channel list sees the error answer.
        AppStart.mainScreen(AppStart.launch());
        Files.writeString(new File(data, "catalogue.json").toPath(), "{\"status\":\"err\",\"error\":\"down\"}");
        startList();
        // Both the err status and the missing server must end in the same connection-error dialog,
        // and the first dialog is dismissed so the second check cannot pass on it.
        AppStart.waitFor(() -> error.equals(dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        server.stop();
        startList();
        AppStart.waitFor(() -> error.equals(dialogMessage()));
    }

    @Test
    public void spinnersNarrowTheList() throws Exception {
        ActChList list = openList();
        select(list, R.id.spn_country, 1);
        // Country position 1 keeps three channels of the sample data, and position 3 keeps two
        // others.
        assertShows(list, List.of("Nile News", "Tube Sport", "Cairo Sport"));
        select(list, R.id.spn_country, 3);
        assertShows(list, List.of("World Info", "Atlas TV"));
        // The country is reset to position 0 before the language is picked, so the last check
        // shows the language filter on its own.
        select(list, R.id.spn_country, 0);
        select(list, R.id.spn_lang, 2);
        assertShows(list, List.of("World Info", "Tube Sport", "Cairo Sport"));
    }

    @Test
    public void theLanguageIsKeptWhenTheListIsOpenedAgain() throws Exception {
        startList();
        // The activity is built here, not through openList, so that its controller can be taken
        // through pause, stop and destroy, like a user leaving the screen.
        ActivityController<ActChList> first = Robolectric.buildActivity(ActChList.class, listIntent).setup();
        AppStart.waitFor(() -> names(first.get()).size() == 7);
        select(first.get(), R.id.spn_lang, 2);
        assertShows(first.get(), List.of("World Info", "Tube Sport", "Cairo Sport"));
        first.pause().stop().destroy();

        ActChList again = openList();
        assertShows(again, List.of("World Info", "Tube Sport", "Cairo Sport"));
        // A new list must restore both the filtered rows and the spinner position, so the chosen
        // language has to be stored outside the activity.
        assertEquals(2, ((Spinner) again.findViewById(R.id.spn_lang)).getSelectedItemPosition());
    }

    @Test
    public void anEmptyCatalogueLoadsOnceAndATapWithNothingLoadedLeavesNoLoadingDialog() throws Exception {
        // An ok status with an empty tvs array is a successful load that yields no channels.
        Files.writeString(new File(data, "catalogue.json").toPath(), "{\"status\":\"ok\",\"tvs\":[]}");
        AppStart.mainScreen(AppStart.launch());
        // built without setup(), whose idle would never end if each load started another one
        Robolectric.buildActivity(ActChList.class).create().start().resume();
        // Runs up to 100 main-looper tasks, each followed by a 10 ms pause, which gives background
        // loads time to post results and lets any repeated loading show up.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        // Exactly one started service proves that the empty result did not set off further loads.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size());

        // With no active network the app must treat itself as offline.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActChList offline = Robolectric.buildActivity(ActChList.class).setup().get();
        // The favourites button is tapped on a list that has loaded nothing.
        offline.findViewById(R.id.btn_fav).performClick();
        // No progress dialog may be left on screen after that tap.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void theIconTogglesAFavouriteThatOutlivesARestart() throws Exception {
        ActChList list = openList();
        // Taps the bookmark icon on Sport One's row, then filters to favourites.
        row(list, "Sport One").findViewById(R.id.img_add_remove_fav).performClick();
        list.findViewById(R.id.btn_fav).performClick();
        assertShows(list, List.of("Sport One"));

        // A second activity must read the favourite from storage that survives the first one.
        ActChList again = openList();
        again.findViewById(R.id.btn_fav).performClick();
        assertShows(again, List.of("Sport One"));
        ImageView icon = row(again, "Sport One").findViewById(R.id.img_add_remove_fav);
        // A favourite's row shows the remove-bookmark icon, and a tap switches it back to the add
        // icon.
        assertEquals(R.mipmap.ic_rm_bookmark, shadowOf(icon.getDrawable()).getCreatedFromResId());
        icon.performClick();
        assertEquals(R.mipmap.ic_bookmark, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Show all and then favourites again rebuild the filter, so the removal is reflected and
        // the list is empty.
        again.findViewById(R.id.btn_show_all).performClick();
        again.findViewById(R.id.btn_fav).performClick();
        assertShows(again, List.of());
    }

    /**
     * Opens the add dialog, fills in the name and URL, ticks share and confirms, then idles the
     * main looper so the work posted by the button runs before the caller checks anything.
     */
    void addThroughTheDialog(ActChList list, String name, String url) {
        list.findViewById(R.id.btn_add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edt_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.edt_url)).setText(url);
        ((CheckBox) dialog.findViewById(R.id.chk_share)).setChecked(true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ownChannelsAreAddedSharedKeptAndDeleted() throws Exception {
        ActChList list = openList();
        // The user filter shows nothing before any own channel is added.
        list.findViewById(R.id.btn_user).performClick();
        assertShows(list, List.of());
        String error = list.getString(R.string.add_ch_err);
        // An empty name is refused with the add_ch_err toast.
        addThroughTheDialog(list, "", "http://my.example/live.m3u8");
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        // The toast record is cleared so the next assertion cannot pass on this toast.
        ShadowToast.reset();
        // A URL without a scheme is refused with the same toast.
        addThroughTheDialog(list, "My stream", "my.example/live.m3u8");
        assertEquals(error, ShadowToast.getTextOfLatestToast());

        addThroughTheDialog(list, "My stream", "http://my.example/live.m3u8");
        assertShows(list, List.of("My stream"));
        File added = new File(data, "added.txt");
        // The shared channel reaches the server asynchronously and ends up in added.txt, which
        // serve() never copies, so the file exists only once the share arrives.
        AppStart.waitFor(added::exists);
        // Each share is one line, with name, URL and the share flag separated by tabs.
        assertEquals("My stream\thttp://my.example/live.m3u8\ttrue\n", Files.readString(added.toPath()));

        ActChList again = openList();
        again.findViewById(R.id.btn_user).performClick();
        assertShows(again, List.of("My stream"));
        // On an own channel the icon deletes it, so the user list empties and a new list shows
        // only the catalogue.
        row(again, "My stream").findViewById(R.id.img_add_remove_fav).performClick();
        assertShows(again, List.of());
        assertShows(openList(), CATALOGUE);
    }

    @Test
    public void downloadsTheMissingLogosAndTheRowsShowThem() throws Exception {
        ActChList list = openList();
        // Opening the list starts DownloadSrv for the logos that are missing from the cache.
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadSrv.class.getName(), download.getComponent().getClassName());
        // The IntentService runs synchronously on the captured intent, so every download is done
        // when handleIntent returns.
        Robolectric.buildIntentService(DownloadSrv.class, download).create().handleIntent();
        File logos = new File(list.getExternalCacheDir(), ".log_lcl");
        assertTrue(new File(logos, "nile.png").isFile());
        // Seven files, one per catalogue channel, are expected in the .log_lcl folder.
        assertEquals(7, logos.list().length);
        ImageView logo = row(list, "Nile News").findViewById(R.id.img_logo);
        // The row's logo is decoded from the downloaded file, and the sample logo is 32 pixels
        // wide.
        assertEquals(32, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());

        // a download cut off midway leaves no file, so the next run fetches it again
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends a 200 status with length 0, which means chunked, writes 10 bytes and then throws,
        // so the exchange breaks with the body unfinished.
        cut.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            throw new IOException("cut off");
        });
        cut.start();
        File part = new File(logos, "cut.png");
        // The captured intent is reused with both URL lists replaced, so the service fetches only
        // this one broken download.
        download.putExtra("SOURCE_URLS", new ArrayList<>(List.of("http://127.0.0.1:" + cut.getAddress().getPort() + "/cut.png")));
        download.putExtra("TARGET_URLS", new ArrayList<>(List.of(part.getPath())));
        Robolectric.buildIntentService(DownloadSrv.class, download).create().handleIntent();
        cut.stop(0);
        // No file may remain at the target after the failed download.
        assertFalse(part.exists());
    }

    @Test
    public void refreshReloadsFromTheServerAndFeedbackOpensTheMailChooser() throws Exception {
        ActChList list = openList();
        edit("catalogue.json", "Atlas TV", "Atlas TV 2");
        // Refresh must skip the cache, so the renamed last entry appears: the first six entries of
        // CATALOGUE followed by Atlas TV 2.
        shadowOf(list).clickMenuItem(R.id.mn_refresh);
        assertShows(list, with(CATALOGUE.subList(0, 6), "Atlas TV 2"));

        shadowOf(list).clickMenuItem(R.id.mn_feedback);
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT, and its message/rfc822 type limits
        // the choice to mail apps.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
    }

    @Test
    public void backAsksBeforeClosing() throws Exception {
        ActChList list = openList();
        // Back first asks for confirmation, and only the positive button finishes the activity,
        // after the looper has run the posted work.
        list.onBackPressed();
        assertFalse(list.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.isFinishing());
    }
}
