/*
 * Downloads logo files in the background from paired lists of remote URLs and local paths carried
 * in the intent. It first sends a HEAD request to the base URL and gives up on the whole batch
 * unless the reply is 200. Any file that already exists locally is skipped, so sending the same
 * lists again fetches only what is still missing.
 */
package com.am.tar.services;

import android.app.IntentService;
import android.content.Intent;

import com.am.tar.util.Config;
import com.am.tar.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class DownloadSrv extends IntentService {

    public DownloadSrv() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String url = "";
        try {
            int code;
            url = Config.getBaseUrl();

            try {
                Logger.logDebug("Verifing URL: " + url);
                HttpURLConnection con =
                        (HttpURLConnection) new URL(url).openConnection();
                // Set on this connection alone, so a redirect from the base URL comes back as a 3xx
                // code while later connections of the process still follow redirects.
                con.setInstanceFollowRedirects(false);
                con.setRequestMethod("HEAD");
                code = con.getResponseCode();
            } catch (Exception e) {
                Logger.logException(e);
                return;
            }

            // Any other code, including a redirect, drops the whole batch before anything is
            // downloaded.
            if (code != HttpURLConnection.HTTP_OK)
                return;

            // The two lists are paired by position: the nth URL is written to the nth path.
            ArrayList<String> remoteUrls = intent.getStringArrayListExtra("SOURCE_URLS");
            ArrayList<String> localPaths = intent.getStringArrayListExtra("TARGET_URLS");
            int c = 0;

            InputStream input = null;
            FileOutputStream output = null;

            for (String urlStr : remoteUrls) {
                try {
                    // c is advanced before the download starts, so inside the catch block c - 1 is
                    // the index of the file that failed.
                    String localPath = localPaths.get(c++);
                    File f = new File(localPath);
                    if (f.exists())
                        continue;

                    URL u = new URL(urlStr);
                    URLConnection connection = u.openConnection();
                    connection.connect();
                    input = new BufferedInputStream(connection.getInputStream());

                    output = new FileOutputStream(localPath);
                    // Copies in 3 KB chunks until read returns -1 at the end of the stream.
                    byte data[] = new byte[3 * 1024];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    output.flush();

                    output.close();
                    input.close();
                } catch (IOException e) {
                    Logger.logException(e);
                    // The streams are closed and a part-written file removed, so a later intent
                    // fetches it again.
                    try {
                        input.close();
                        output.close();
                    } catch (Exception ex) {
                    }
                    new File(localPaths.get(c - 1)).delete();
                }
            }
        } catch (Exception e) {
        }
    }
}
