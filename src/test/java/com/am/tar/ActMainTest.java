package com.am.tar;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;

import com.am.tar.ui.ListItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActMainTest {

    private static String title(ListAdapter items, int i) {
        return ((ListItem) items.getItem(i)).getTitle();
    }

    @Test
    public void failedConfigLoadShowsTheFallbackGridAndSettings() throws Exception {
        ListAdapter items = AppStart.mainScreen(AppStart.launch()).getAdapter();
        assertEquals(3, items.getCount());
        assertEquals("Policy, DMCA", title(items, 1));
        assertEquals("Settings", title(items, 2));
    }
}
