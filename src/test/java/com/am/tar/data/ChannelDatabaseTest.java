/*
 * Checks that ChannelDatabase returns user channels ordered by name with id, name and URL, and
 * deletes them by id.
 */
package com.am.tar.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelDatabaseTest {

    /**
     * The URL is built from the name, so each row can be checked against its name.
     */
    private static Channel channel(String name) {
        Channel ch = new Channel();
        ch.name = name;
        ch.url = "http://" + name + ".example/live";
        return ch;
    }

    @Test
    public void keepsChannelsByNameAndDeletesById() {
        ChannelDatabase db = new ChannelDatabase(RuntimeEnvironment.getApplication()).open(true);
        long b = db.insertChannel(channel("beta"));
        long a = db.insertChannel(channel("alpha"));

        List<String> rows = new ArrayList<>();
        // Column 0 is the id, 1 the name and 2 the URL. Alpha comes first even though it was
        // inserted second.
        Cursor cursor = db.queryChannels();
        while (cursor.moveToNext()) rows.add(cursor.getInt(0) + " " + cursor.getString(1) + " " + cursor.getString(2));
        cursor.close();
        assertEquals(List.of(a + " alpha http://alpha.example/live", b + " beta http://beta.example/live"), rows);

        // A delete reports true only if a row was removed, so deleting the same id again gives
        // false.
        assertTrue(db.deleteChannel((int) b));
        assertFalse(db.deleteChannel((int) b));
        // An id issued after a delete is still greater than every earlier id.
        assertTrue(db.insertChannel(channel("gamma")) > a);
        db.close();
    }
}
