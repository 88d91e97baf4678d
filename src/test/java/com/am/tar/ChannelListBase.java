/*
 * Shared fixture for the screen tests, which runs a replacement server on a fresh temporary copy
 * of stubs/data for each test. Its helpers reach the channel list the way the app does, by
 * launching the main screen and tapping its first grid item. They then read the channel names out
 * of the list's adapter, retrying until an expected list appears. startList remembers the intent
 * from that first tap, so later openings in the same test skip the main screen.
 */
package com.am.tar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.am.tar.data.Channel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import appserver.ReplacementServer;

/** The replacement server on a copy of the sample data, and helpers that open the channel list as the app does. */
public abstract class ChannelListBase {

    /**
     * The sample catalogue's channel names, in the order the list shows them when no filter is
     * set.
     */
    static final List<String> CATALOGUE = List.of("Nile News", "Sport One", "World Info", "Tube Sport",
            "Gulf Live", "Cairo Sport", "Atlas TV");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    /**
     * Temporary folder that the server reads. Tests edit it to change the answers.
     */
    File data;
    ReplacementServer server;
    /**
     * Captured on the first startList and reused after that.
     */
    Intent listIntent;

    /** Serves a copy of the sample data, so that a test may change it. */
    @Before
    public void serve() throws Exception {
        data = temp.newFolder();
        for (File f : new File("stubs/data").listFiles()) {
            // added.txt is left out, so a test starts with no shared channels and can wait for
            // that file to be created.
            if (!f.getName().equals("added.txt")) Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        server = AppStart.serve(data.getPath());
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Replaces every occurrence of the text in a served file, so the change shows on the next
     * fetch.
     */
    void edit(String file, String from, String to) throws Exception {
        Path path = new File(data, file).toPath();
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    /** ActMain's config load, then a tap on the channel-list link; the list is not awaited. */
    ActChList startList() throws Exception {
        // Only the first call launches the main screen and taps the Channels link. Later calls
        // rebuild the list straight from the saved intent.
        if (listIntent == null) {
            Activity main = AppStart.launch();
            AppStart.mainScreen(main).performItemClick(null, 0, 0);
            listIntent = shadowOf(main).getNextStartedActivity();
        }
        return Robolectric.buildActivity(ActChList.class, listIntent).setup().get();
    }

    ActChList openList() throws Exception {
        ActChList list = startList();
        // The adapter is set only once the load has finished, so its presence marks a loaded list.
        AppStart.waitFor(() -> ((ListView) list.findViewById(R.id.lv_data)).getAdapter() != null);
        return list;
    }

    static List<String> names(ActChList list) {
        ListAdapter adapter = ((ListView) list.findViewById(R.id.lv_data)).getAdapter();
        List<String> names = new ArrayList<>();
        // A list whose adapter is still null gives an empty list of names rather than failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) names.add(((Channel) adapter.getItem(i)).name);
        return names;
    }

    static void assertShows(ActChList list, List<String> expected) throws InterruptedException {
        try {
            // Waits until the names match. If the wait times out, assertEquals fails instead, with
            // a message that shows both lists.
            AppStart.waitFor(() -> names(list).equals(expected));
        } catch (AssertionError e) {
            assertEquals(expected, names(list));
        }
    }

    static List<String> with(List<String> names, String... more) {
        List<String> all = new ArrayList<>(names);
        all.addAll(List.of(more));
        return all;
    }

    /** The row of the channel with this name, bound as the list binds it. */
    static View row(ActChList list, String name) {
        ListView lv = list.findViewById(R.id.lv_data);
        // Builds a new row for the named channel with no view to reuse, so it is bound exactly as
        // the adapter binds rows. A name that is not shown gives index -1.
        return lv.getAdapter().getView(names(list).indexOf(name), null, lv);
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when there is no alert dialog or the latest one is no longer showing.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }
}
