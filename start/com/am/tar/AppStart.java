// The start: Robolectric is the app's host. This class does the launcher's part: it starts the
// replacement server on stubs/data, starts the activity that the manifest names for MAIN/LAUNCHER,
// waits for its config load to end and prints what the main screen shows.
// Run it with: mvn -q test -Dtest=AppStart
package com.am.tar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.am.tar.ui.ListItem;

import appserver.ReplacementServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * Test helpers shared by the other tests, plus the start test. serve must come before launch, so
 * that the activity's first requests already go through the proxy. waitFor pumps the main looper,
 * so callbacks that background threads post there get run. mainScreen relies on the grid's adapter
 * being set only when loading is over.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the replacement server on a data folder and points the app's requests at it. */
    public static ReplacementServer serve(String folder) throws Exception {
        // proxyAll returns the same server, so callers can keep it and stop it. start() never
        // stops it.
        return new ReplacementServer(new File(folder)).proxyAll();
    }

    /** Starts the launcher activity as a launcher would. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The intent is resolved from the manifest's MAIN/LAUNCHER entry. If there is none, the
        // result is null and the next line fails.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, resume and visible, as a real launch
        // would.
        return Robolectric.buildActivity(main, intent).setup().get();
    }

    /** Runs the main looper until the condition holds; background tasks run on their own threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 20 seconds. A condition that never holds fails the test, not hangs it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // idle() runs the tasks posted to the main looper so far. The sleep gives worker
            // threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until the main screen's config load is over and returns its grid. */
    public static GridView mainScreen(Activity main) throws InterruptedException {
        GridView grid = main.findViewById(R.id.gd_view);
        waitFor(() -> grid.getAdapter() != null);
        return grid;
    }

    @Test
    public void start() throws Exception {
        serve("stubs/data");
        Activity main = launch();
        ListAdapter items = mainScreen(main).getAdapter();
        System.out.println("== " + main.getTitle() + " ==");
        for (int i = 0; i < items.getCount(); i++) {
            // The cast assumes every adapter item is a ListItem. Numbering starts at 1.
            System.out.println((i + 1) + ". " + ((ListItem) items.getItem(i)).getTitle());
        }
    }
}
