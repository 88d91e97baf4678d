/*
 * Checks the filter language of ChannelListAdapter against five fixed channels under Robolectric.
 * filter() starts the adapter's asynchronous filter, runs the main looper through AppStart.waitFor
 * until the completion callback fires, and then reads the names of the channels the adapter now
 * shows. Constraints are key=value or key!=value conditions joined by AND, and the results keep
 * the order of the source list.
 */
package com.am.tar.ui;

import static org.junit.Assert.assertEquals;

import com.am.tar.AppStart;
import com.am.tar.R;
import com.am.tar.data.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChannelListAdapterTest {

    /**
     * Sets only the fields that the tested conditions read, so each channel differs from the
     * others in the field a test checks.
     */
    private static Channel channel(String name, int category, String country, String language, boolean fav, boolean user) {
        Channel ch = new Channel();
        ch.name = name;
        ch.categoryId = category;
        ch.country = country;
        ch.languageName = language;
        ch.favorite = fav;
        ch.userData = user;
        return ch;
    }

    /**
     * "mine" is the only user-data channel and the only one with category -1, so user_data=true
     * and cnt!= can pick it out alone.
     */
    private final ChannelListAdapter adapter = new ChannelListAdapter(RuntimeEnvironment.getApplication(), R.layout.lst_element,
            new ArrayList<>(List.of(
                    channel("eg-news", 1, "EG", "ar", true, false),
                    channel("eg-sport", 2, "EG", "en", false, false),
                    channel("sa-news", 1, "SA", "ar", false, false),
                    channel("fr-sport", 2, "FR", "en", true, false),
                    channel("mine", -1, "yy", "ar", false, true))));

    private List<String> filter(String constraint) throws InterruptedException {
        // A one-element array lets the lambda set the flag, since a captured local must be
        // effectively final.
        boolean[] done = {false};
        // The adapter publishes its result before the callback runs, so after the wait getCount
        // reflects this constraint and not the previous one.
        adapter.getFilter().filter(constraint, count -> done[0] = true);
        AppStart.waitFor(() -> done[0]);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(adapter.getChannel(i).name);
        return names;
    }

    @Test
    public void countryConditionsMatchInsideTheValueOrOutsideIt() throws Exception {
        assertEquals(List.of("eg-news", "eg-sport"), filter("cnt=EG"));
        assertEquals(List.of("eg-news", "eg-sport", "sa-news"), filter("cnt=EG,SA"));
        // With != a channel is kept only if its country is none of the listed values, so "mine"
        // (country yy) passes.
        assertEquals(List.of("fr-sport", "mine"), filter("cnt!=EG,SA"));
    }

    @Test
    public void categoryLanguageFavouriteAndUserConditions() throws Exception {
        assertEquals(List.of("eg-sport", "fr-sport"), filter("catg=2"));
        assertEquals(List.of("eg-sport", "fr-sport"), filter("lng_name=en"));
        assertEquals(List.of("eg-news", "fr-sport"), filter("fav=true"));
        assertEquals(List.of("mine"), filter("user_data=true"));
    }

    @Test
    public void conditionsNarrowInTurnAndAnUnknownOneLeavesNothing() throws Exception {
        assertEquals(List.of("eg-sport"), filter("cnt=EG AND catg=2"));
        assertEquals(List.of("sa-news"), filter("cnt=SA AND catg=1 AND lng_name=ar"));
        // cnt=EG alone keeps two channels, but the unknown key "size" fails every channel, so the
        // whole AND gives an empty list.
        assertEquals(List.of(), filter("cnt=EG AND size=2"));
        // A null constraint keeps all five channels.
        assertEquals(5, filter(null).size());
    }
}
