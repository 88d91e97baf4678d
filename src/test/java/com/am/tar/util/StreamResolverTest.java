/*
 * Runs StreamResolver.resolveStreamUrl against files that ReplacementServer serves from
 * stubs/data, so every plain-http request the resolver makes is answered from that folder. Each
 * test gets a fresh server, which is stopped afterwards. The last test checks
 * HttpHelper.isStreamUrl by prefix alone.
 */
package com.am.tar.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.am.tar.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import appserver.ReplacementServer;

public class StreamResolverTest {

    private ReplacementServer server;

    @Before
    public void serve() throws Exception {
        // AppStart.serve also sets the JVM's proxy properties, so the example hosts in the URLs
        // below reach this server.
        server = AppStart.serve("stubs/data");
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void eachResolverTurnsItsAnswerIntoAStreamUrl() {
        assertEquals("http://live.example:7777/chan5.m3u8?user=viewer&session=sess42",
                StreamResolver.resolveStreamUrl("glar://http://resolve.example/glar.txt?id=5&ref=", "", ""));
        assertEquals("http://cdn.example/live/chan6.m3u8", StreamResolver.resolveStreamUrl(
                "local:anchor=chan6#@#start=http#@#end=\"#@#ua=i#@#url=http://page.example/player6.html", "", ""));
        assertEquals("http://cdn.example/live/chan7.m3u8",
                StreamResolver.resolveStreamUrl("mttp://resolve.example/mttp.php?id=7", "", ""));
    }

    @Test
    public void anUnknownPrefixOrAnUnusableAnswerGivesNothing() {
        assertEquals("", StreamResolver.resolveStreamUrl("ftp://resolve.example/glar.txt", "", ""));
        // missing.txt is not in the folder, so the server returns 404 and the resolver gives the
        // empty string.
        assertEquals("", StreamResolver.resolveStreamUrl("glar://http://resolve.example/missing.txt", "", ""));
        assertEquals("", StreamResolver.resolveStreamUrl(
                "local:anchor=chan9#@#start=http#@#end=\"#@#ua=a#@#url=http://page.example/player6.html", "", ""));
        // mttp's answer must start with OK
        assertEquals("", StreamResolver.resolveStreamUrl("mttp://resolve.example/glar.txt", "", ""));
    }

    @Test
    public void streamUrlsAreKnownByTheirPrefixInAnyCase() {
        // Matching ignores case, and exthttp and mms count as stream schemes alongside http,
        // https, rtsp and rtmp.
        for (String url : new String[]{"http://a", "HTTPS://a", "rtsp://a", "rtmp://a", "exthttp://a", "mms://a"}) {
            assertTrue(url, HttpHelper.isStreamUrl(url));
        }
        // The resolver prefixes and a scheme-less .m3u8 name are not stream URLs.
        for (String url : new String[]{"glar://a", "local:a", "mttp://a", "ftp://a", "a.m3u8"}) {
            assertFalse(url, HttpHelper.isStreamUrl(url));
        }
    }
}
