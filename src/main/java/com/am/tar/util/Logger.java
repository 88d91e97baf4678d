/*
 * Every method has an empty body, so calls made through it produce no output.
 */
package com.am.tar.util;

public class Logger {

    public static void logError(Exception ex){
    }

    public static void logDebug( String msg){

    }

    public static void logFormat( String pattern, Object... args){

    }
    public static void logException(Exception ex){
    }

    public static void logWarning(String msg){

    }
}
