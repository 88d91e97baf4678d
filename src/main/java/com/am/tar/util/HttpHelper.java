/*
 * Static network and text helpers: decodeChars rebuilds strings from shifted integer arrays,
 * isStreamUrl checks a link's scheme prefix, and three fetch methods download a text page line by
 * line. The fetch methods never throw. On any failure they return an empty string, so callers
 * cannot tell an error from an empty page.
 */
package com.am.tar.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpHelper {

    // each value is shifted by its index plus three
    public static String decodeChars(int[] dataString) {

        String temp = "";
        char c;
        for (int i = 0; i < dataString.length; i++) {
            // For example, 100 at index 2 gives character code 95; the output has one character
            // per value, and an empty array gives "".
            c = (char) (dataString[i] - i - 3);
            temp = temp + c;
        }

        return temp;
    }



    public static boolean isStreamUrl(String str){
        // Case-insensitive prefix test; "http" also covers "https", and "ext" matches any string
        // that begins with those letters.
        return (str.toLowerCase().startsWith("http")||
                str.toLowerCase().startsWith("rtsp")||
                str.toLowerCase().startsWith("rtmp")||
                str.toLowerCase().startsWith("ext")||
                str.toLowerCase().startsWith("mms")
        );
    }

    public static String fetchText(String urlString, String userAgent) {
        InputStream inStream = null;

        String txt = "";
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Timeouts are in milliseconds: 3 seconds for each read and 4 seconds to connect.
            conn.setReadTimeout(3000);
            conn.setConnectTimeout(4000);
            conn.setRequestProperty("User-Agent", userAgent);
            conn.connect();
            // Sends the request; for an error status HttpURLConnection makes getInputStream throw,
            // so the method returns "" instead of the error body.
            conn.getResponseCode();
            inStream = conn.getInputStream();

            BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));

            String lineStr;
            while ((lineStr = reader.readLine()) != null)
            {
                // Every line, the last included, gets a trailing newline.
                txt += lineStr + "\n";
            }

        } catch (Exception e)
        {
            return "";
        }finally {
            if (inStream!=null)
                try{inStream.close();}catch(Exception ex){}
        }
        return txt;
    }

    public static String fetchTextDefault(String urlLink){
        // Sends a fixed desktop browser user agent for callers that give none.
        String userAgent="Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.111 Safari/537.36";
        return fetchText(urlLink, userAgent);
    }

    public static String fetchPlainText(String urlStr){
        String content ="";
        BufferedReader in = null;
        try {

            Logger.logDebug( "reading from: "+urlStr);
            URL link = new URL(urlStr);
            URLConnection conn = link.openConnection();
            // Both timeouts are 3 seconds; unlike fetchText, no user agent is set.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.connect();

            // The body is read through the connection set up above, so both timeouts hold.
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                content += inputLine+"\n";
            }
        }catch(Exception ex){
            // On failure, "" is returned, not whatever was read before the error.
            Logger.logDebug( ex.getMessage());
            content = "";
        }finally {
            if (in!=null)
                try{in.close();}catch(Exception ex){}
        }
        return content;
    }
}
