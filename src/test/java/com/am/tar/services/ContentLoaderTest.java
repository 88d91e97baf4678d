/*
 * Tests ContentLoader.load directly against the replacement server, with the catalogue file
 * rewritten before each call. Load results give a success flag, a message, the shows and the logo
 * downloads as parallel lists of local paths and remote URLs. The fromServer flag chooses between
 * a fetch and the cached result.
 */
package com.am.tar.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.am.tar.AppStart;
import com.am.tar.util.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import appserver.ReplacementServer;

@RunWith(RobolectricTestRunner.class)
public class ContentLoaderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File data;
    private String logos;
    private ReplacementServer server;
    private ContentLoader loader;

    @Before
    public void serve() throws Exception {
        data = temp.newFolder();
        // Logos go to a separate temporary folder, so the local paths the loader builds can be
        // checked against it.
        logos = temp.newFolder().getPath();
        server = AppStart.serve(data.getPath());
        // The loader fetches from the catalogue URL that Config holds.
        Config.setServerUrl("http://data.example/catalogue.json");
        loader = new ContentLoader(Robolectric.buildActivity(Activity.class).create().get(), 0);
    }

    @After
    public void stop() {
        server.stop();
    }

    private LoadResult load(String catalogue, boolean fromServer) throws Exception {
        Files.writeString(new File(data, "catalogue.json").toPath(), catalogue);
        // Writes the catalogue and loads it with the same fixed arguments each time, so only
        // fromServer varies.
        return loader.load(logos, "", "1", "", fromServer);
    }

    @Test
    public void anErrStatusOrNoStatusFails() throws Exception {
        LoadResult err = load("{\"status\":\"err\",\"error\":\"down\"}", true);
        assertFalse(err.success);
        assertEquals("down", err.message);
        // A catalogue without a status field fails just like an err status.
        assertFalse(load("{\"tvs\":[]}", true).success);
    }

    @Test
    public void theCachedResultServesUnlessTheServerIsAsked() throws Exception {
        Path sample = new File("stubs/data/catalogue.json").toPath();
        assertEquals(7, load(Files.readString(sample), true).shows.size());
        server.stop();
        // Without the server, a load that does not ask for it still succeeds from the cache, while
        // a load that does ask fails.
        LoadResult cached = loader.load(logos, "", "1", "", false);
        assertTrue(cached.success);
        assertEquals(7, cached.shows.size());
        assertFalse(loader.load(logos, "", "1", "", true).success);
    }

    @Test
    public void logosOutsideTheFolderKeepTheirChannelButAreNotDownloaded() throws Exception {
        // Each tvs entry is an array, and its sixth field is the logo file. Here they are a.png, a
        // path leading out of the folder, and an empty string.
        LoadResult res = load("{\"status\":\"ok\",\"tvs\":[[1,1,\"EG\",\"ar\",\"a\",\"a.png\",\"http://a\"],"
                + "[2,1,\"EG\",\"ar\",\"b\",\"../b.png\",\"http://b\"],[3,1,\"EG\",\"ar\",\"c\",\"\",\"http://c\"]]}", true);
        assertEquals(3, res.shows.size());
        // All three shows are kept, but only a.png is queued for download, under the logos folder.
        assertEquals(1, res.localPaths.size());
        assertEquals(logos + File.separator + "a.png", res.localPaths.get(0));
        assertTrue(res.remoteUrls.get(0).endsWith("/a.png"));
    }
}
