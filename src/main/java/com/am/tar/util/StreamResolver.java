package com.am.tar.util;

public class StreamResolver {

    public static String resolveStreamUrl(String url, String userAgent, String stationName){
        Logger.logDebug("cont: "+url);
        if(url.startsWith("glar://")) {
            return resolveGlarUrl(url);
        }else if(url.startsWith("local"))
        {
            return resolveLocalUrl(url);
        }else if(url.startsWith("mttp")) {
            return resolveMttpUrl(url);
        }else{
            return "";
        }
    }


    private static String resolveGlarUrl(String url){
        String streamUrl="";
        url= url.replaceAll("glar://", "");
        // A link ending in "&ref=" gets the current epoch seconds followed by a random number from
        // 0 to 9998, so 1000 seconds and 42 give "100042", and repeated requests differ.
        if(url.endsWith("&ref=")){
            int rand = (int) Math.round(Math.floor(Math.random() * 9999));
            String ts = "" + (System.currentTimeMillis() / 1000) + rand;
            url += ts;
        }
        Logger.logDebug("cont: "+url);
        try {
            String cont = HttpHelper.fetchTextDefault(url);
            Logger.logDebug("cont: "+cont);
            // response is host:stream:session, its line ending trimmed
            String[] parts = cont.split(":");
            // A reply with fewer than three parts makes the indexing throw, and the catch returns
            // ""; the stream is served from port 7777, with every "_Low" removed from its name.
            String host = parts[0];
            streamUrl = "http://" + host + ":7777/" + parts[1].replace("_Low", "") + ".m3u8?user=viewer&session=" + parts[2].trim();
            Logger.logDebug("new: "+streamUrl);
        } catch (Exception e) {
        }
        return streamUrl;
    }


    private static String resolveLocalUrl(String url){
        // five "#@#"-separated key=value parts: anchor text, start tag, end tag, user agent code, data url
        String str="";
        try {
            String body = url.replace("local:", "");
            String[] parts = body.split("#@#",5);
            // Each part is split on its first = only, so values may themselves contain =; fewer
            // than five parts, or a part without =, throws and yields "".
            String starts_with = parts[0].split("=",2)[1];
            System.out.println(starts_with);
            String startTag = parts[1].split("=",2)[1];
            String endTag = parts[2].split("=",2)[1];
            String ua = parts[3].split("=",2)[1];
            String data_url = parts[4].split("=",2)[1];
            String userAgent = "";
            // The codes a and i select two mobile browser strings, and any other code selects a
            // desktop one.
            if(ua.equalsIgnoreCase("a")){
                userAgent = "Mozilla/5.0 (Linux; Android 4.3; Nexus 7 Build/JSS15Q) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2307.2 Safari/537.36";
            }else if(ua.equalsIgnoreCase("i")){
                userAgent = "Mozilla/5.0 (iPhone; CPU iPhone OS 8_0 like Mac OS X) AppleWebKit/600.1.3 (KHTML, like Gecko) Version/8.0 Mobile/12A4345d Safari/600.1.4";
            }else {
                userAgent = "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/36.0.1985.143 Safari/537.36";
            }
            String txt = HttpHelper.fetchText(data_url, userAgent );
            int anchorIndex = txt.indexOf(starts_with);
            int startIndex = -1,endIndex = -1;
            // The result runs from the last startTag before the anchor up to, but not including,
            // the first endTag at or after it; with the anchor at 50, startTag at 40 and endTag at
            // 70, substring(40, 70) is returned.
            if(anchorIndex > 0){
                startIndex = txt.lastIndexOf(startTag, anchorIndex-1);
                endIndex = txt.indexOf(endTag, anchorIndex);
            }

            if(startIndex >= 0 && endIndex >0){
                str = txt.substring(startIndex, endIndex);
            }
            Logger.logDebug("Url ="+str);

        }catch(Exception ex){}
        return str;
    }

    private static String resolveMttpUrl(String url){
        String streamUrl="";
        Logger.logDebug(" parseMMTP input: "+url);
        // replaceFirst changes only the leading mttp, because the link starts with it; the k
        // parameter is joined with & when a query already exists.
        String http_url = url.replaceFirst("mttp", "http");
        try{
            if(http_url.contains("?"))
                http_url+= "&k=com.am.tar";
            else
                http_url+= "?k=com.am.tar";
            String content = HttpHelper.fetchText(http_url, "MTTP Arabic TV" );
            Logger.logDebug("cont: "+content);
            String[]parts = content.split(":::");
            // Only a reply whose first part starts with OK yields the url after ":::"; an OK reply
            // without ":::" throws on parts[1], and the catch turns that into "".
            if(parts[0].startsWith("OK")){
                streamUrl = parts[1].trim();
            }
            Logger.logDebug("parseMMTP  result HTTP: "+streamUrl);
        }catch(Exception ex){}
        return streamUrl;

    }
}
