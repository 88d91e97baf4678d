/*
 * Robolectric tests for the main screen, which loads a key-value config from the replacement
 * server into a grid of links. Configs are cached in preferences, and the last_fetch_conf
 * timestamp decides when to fetch again. The tests stop the server, empty or stall the answer, and
 * edit the served file to check which config the grid ends up showing. Other tests tap grid items
 * and check the activity each one starts. The config's data section is checked too: it sets the
 * server URL and the ad ids in preferences.
 */
package com.am.tar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.am.tar.ui.ListItem;
import com.am.tar.util.Config;
import com.am.tar.util.HttpHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActMainTest extends ChannelListBase {

    /**
     * Reads each grid item's title in adapter order, so a test can compare the whole grid with one
     * list.
     */
    private static List<String> titles(GridView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            titles.add(((ListItem) grid.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /**
     * The five titles built from the sample config, in grid order.
     */
    private static final List<String> CONFIG_GRID = List.of("Channels", "News site", "Weather", "Help", "Settings");

    @Test
    public void loadsTheConfigIntoTheGrid() throws Exception {
        assertEquals(CONFIG_GRID, titles(AppStart.mainScreen(AppStart.launch())));
    }

    @Test
    public void startsAgainOnTheSavedConfigWithTheServerStopped() throws Exception {
        AppStart.mainScreen(AppStart.launch());
        // The second launch has no server, so the grid can only come from the config saved by the
        // first launch.
        server.stop();
        assertEquals(CONFIG_GRID, titles(AppStart.mainScreen(AppStart.launch())));
    }

    @Test
    public void noServerAndNoSavedConfigGivesTheFallbackItems() throws Exception {
        server.stop();
        List<String> titles = titles(AppStart.mainScreen(AppStart.launch()));
        // With neither a server nor a saved config, the grid holds three built-in items, the first
        // of them with an empty title.
        assertEquals(List.of("", "Policy, DMCA", "Settings"), titles);
    }

    @Test
    public void anEmptyAnswerShowsTheSavedConfigAndLeavesItDueForAFetch() throws Exception {
        AppStart.mainScreen(AppStart.launch());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A zero fetch time makes the config due, so the next launch asks the server.
        prefs.edit().putLong("last_fetch_conf", 0).commit();
        Path config = new File(data, "com.am.tar.php").toPath();
        String text = Files.readString(config);
        // The server now sends an empty body, which must not replace the saved config.
        Files.writeString(config, "");
        assertEquals(CONFIG_GRID, titles(AppStart.mainScreen(AppStart.launch())));
        // The timestamp is still 0 after the empty answer, so the next launch fetches again and
        // picks up the edited config.
        assertEquals(0, prefs.getLong("last_fetch_conf", -1));

        Files.writeString(config, text.replace("Weather", "Forecast"));
        assertEquals(List.of("Channels", "News site", "Forecast", "Help", "Settings"),
                titles(AppStart.mainScreen(AppStart.launch())));
    }

    @Test
    public void aServerThatStallsTheConfigCountsAsNoAnswer() throws Exception {
        HttpServer stalled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends the headers at once, then waits 6000 ms before writing a single line of body, so a
        // reader is left waiting with an open connection.
        stalled.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().flush();
            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                return;
            }
            exchange.getResponseBody().write("a=b=c\n".getBytes());
            exchange.close();
        });
        stalled.start();
        // fetchPlainText must give up on the stalled body and return an empty string, the same
        // result the empty-answer test relies on.
        assertEquals("", HttpHelper.fetchPlainText("http://127.0.0.1:" + stalled.getAddress().getPort() + "/conf.php"));
        stalled.stop(0);
    }

    @Test
    public void noNetworkShowsTheErrorDialog() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Clearing the active network makes the launch behave as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity main = AppStart.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Iternet connect!", shadowOf(dialog).getMessage().toString());
        // Offline, the grid is never given an adapter, so no config is loaded.
        assertNull(((GridView) main.findViewById(R.id.gd_view)).getAdapter());
    }

    @Test
    public void loadsEachLinkIconIntoItsRow() throws Exception {
        GridView grid = AppStart.mainScreen(AppStart.launch());
        // Rows are laid out asynchronously, so the test waits for all five before reading them.
        AppStart.waitFor(() -> grid.getChildCount() == 5);
        ImageView icon = grid.getChildAt(0).findViewById(R.id.img_logo);
        AppStart.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
        // Row 3, Help, has no icon in the config, so its image stays empty.
        assertNull(((ImageView) grid.getChildAt(3).findViewById(R.id.img_logo)).getDrawable());

        // a row bound again to an item without an icon drops its icon and the load it had started
        ListAdapter items = grid.getAdapter();
        // Binding item 0 starts its icon load, and rebinding the same row to item 3 must cancel
        // that load and clear the image.
        View row = items.getView(0, null, grid);
        items.getView(3, row, grid);
        ImageView next = items.getView(1, null, grid).findViewById(R.id.img_logo);
        // Item 1's icon finishing marks a point by which a stray load for item 0 would also have
        // finished, so the null check after it is meaningful.
        AppStart.waitFor(() -> next.getDrawable() != null);
        assertNull(((ImageView) row.findViewById(R.id.img_logo)).getDrawable());
    }

    @Test
    public void linksOpenTheWebPageTheChannelListAndSettings() throws Exception {
        Activity main = AppStart.launch();
        GridView grid = AppStart.mainScreen(main);
        ShadowActivity shadow = shadowOf(main);

        // Position 1 is the News site link, and it opens AWebCont, which loads the configured URL.
        grid.performItemClick(null, 1, 1);
        Intent web = shadow.getNextStartedActivity();
        WebView page = Robolectric.buildActivity(AWebCont.class, web).setup().get().findViewById(R.id.web_view);
        assertEquals("http://news.example/index.html", shadowOf(page).getLastLoadedUrl());

        // Position 0 opens the channel list.
        grid.performItemClick(null, 0, 0);
        assertEquals(ActChList.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // Position 4, Settings, starts ActSettings for result with request code 15.
        grid.performItemClick(null, 4, 4);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(15, settings.requestCode);
        ActSettings screen = Robolectric.buildActivity(ActSettings.class, settings.intent).setup().get();
        CheckBoxPreference splash = (CheckBoxPreference) screen.findPreference("splash");
        assertTrue(splash.isChecked());
        // The splash box is unticked and the result delivered, and the main screen must copy the
        // new value into its showSplash field.
        splash.setChecked(false);
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertFalse((Boolean) ReflectionHelpers.getField(main, "showSplash"));
    }

    @Test
    public void theDataSectionSetsTheServerUrlAndAstopBlanksTheAdIds() throws Exception {
        AppStart.mainScreen(AppStart.launch());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The data section sets the catalogue URL in Config and also saves it under data_url.
        assertEquals("http://data.example/catalogue.json", Config.getServerUrl());
        assertEquals("http://data.example/catalogue.json", prefs.getString("data_url", ""));
        assertEquals("sample-admob-primary", prefs.getString("adf_1", ""));

        // Turning astop on and forcing a fetch makes the next launch apply it.
        edit("com.am.tar.php", "astop=false", "astop=true");
        prefs.edit().putLong("last_fetch_conf", 0).commit();
        Activity again = AppStart.launch();
        // bottomAdView must be the ad_view2 view of the new activity.
        assertSame(again.findViewById(R.id.ad_view2), ReflectionHelpers.getField(again, "bottomAdView"));
        AppStart.mainScreen(again);
        // With astop on, the primary AdMob id is blanked both in AdBaseActivity and in
        // preferences.
        assertEquals("", AdBaseActivity.admobIdPrimary);
        assertEquals("", prefs.getString("adb_1", null));
    }
}
