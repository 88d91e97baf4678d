/*
 * Holds the app's server addresses in static fields, each filled on its first get and reused
 * after. Several defaults are built at run time from int arrays through HttpHelper.decodeChars.
 * setServerUrl can replace the server address, and an empty server address falls back to the
 * built-in one. getAppUrl is built from getBaseUrl, so both share one base.
 */
package com.am.tar.util;

public class Config {

    public static String primaryUrl ="";
    public static String fallbackUrl ="";
    public static String serverUrl = "";
    public static String mirrorUrl = "";
    private static String baseUrl = "";
    private static String addUrl= "";
    private static String appUrl="";
    private static String secondaryUrl = "";

    public static String getAddUrl(){

        // The value ends with an empty name parameter, so any text appended to it becomes that
        // parameter's value.
        if(addUrl ==null || addUrl=="") {
            addUrl = "add.php?name=";
        }
        return addUrl;
    }

    public static String getBaseUrl(){

        if(baseUrl ==null || baseUrl=="") {
            baseUrl = HttpHelper.decodeChars (new int[]{107,120,121,118,65,55,56,110,109,58,110,128,112,125,114,123,
            118,65,118,134,135,139,71,125,138,137,76,146,128,146,80});
        }
        return baseUrl;
    }
    public static String getSecondaryUrl(){
    if(secondaryUrl.isEmpty()){
        secondaryUrl = HttpHelper.decodeChars (new int[]{107,120,121,118,65,55,56,110,109,58,110,128,112,125,114,123,
                118,65,118,134,135,139,71,125,138,137,76,138,142,135,144,149,82});
    }
        return secondaryUrl;
    }
    public static void setServerUrl(String serverData) throws Exception {
        try {
            Logger.logDebug("Data server: " + serverData);
            // A value starting with http is kept as given; anything else must be comma-separated
            // integers, such as "100,101", which decodeChars turns into characters.
            if (serverData.startsWith("http")) {
                serverUrl = serverData;
            }
            else {
                // comma-separated encoded character values
                String[] parts = serverData.split(",");
                int[] dd = new int[parts.length];

                for (int i =0;i<parts.length;i++){
                    // A non-numeric part makes parseInt throw before serverUrl is assigned, so the
                    // previous address stays and the catch only logs the error.
                    dd[i] = Integer.parseInt(parts[i]);
                }
                serverUrl = HttpHelper.decodeChars(dd);
                Logger.logDebug("server url: " + serverUrl);
            }
        }catch(Exception ex){
            Logger.logException(ex);
        }
    }

    public static String getServerUrl() {
        Logger.logDebug("current value :  " + serverUrl);
        // A null or empty address, including one left empty by a failed setServerUrl, falls back
        // to the built-in address.
        if(serverUrl ==null || serverUrl.isEmpty()){
                serverUrl = HttpHelper.decodeChars (
                        new int[]{107,120,121,118,122,66,56,57,130,131,132,60,115,130,128,130,117,131,141,68,122,135,134,
                                73,142,75,128,148,134,141,134,141,145,136,92,156,92,145,142,90,153,91,161,143,161,143,
                                149,147,167,149,99,160,170,167,167,121,159,168,122,111});
        }
        return serverUrl;
    }
    public static String getMirrorUrl(){
        if(mirrorUrl ==null || mirrorUrl=="") {
            mirrorUrl = HttpHelper.decodeChars (
                    new int[]{107,120,121,118,122,66,56,57,130,131,132,60,115,130,128,130,117,131,141,68,122,135,134,
                            73,142,75,151,78,150,136,132,153,87,146,138,146,152,96,156,163,91,91,144,157,157,150,154,
                            153,97,168,173,170,118,156,165,119,108});
        }
        return mirrorUrl;
    }

    public static String getAppUrl(){
        if(appUrl ==null || appUrl=="") {
            // Built once from the base url plus a page name and an app_ver query parameter, then
            // cached.
            appUrl = getBaseUrl() + "com.am.tar.php";
            appUrl += "?app_ver=16";
        }
        return appUrl;
    }
}
