/*
 * Static helpers that read one element of a JSON array with a default in place of an exception: an
 * empty string for text and -1 for numbers, whether the slot is null or holds the wrong type.
 */
package com.am.tar.services;

import com.am.tar.util.Logger;

import org.json.JSONArray;

public abstract class JsonArrays {

    public static String getStringAt(JSONArray jsonArray, int index) {
        if (jsonArray.isNull(index))
            return "";
        String result = "";
        try {
            result = jsonArray.getString(index);
        } catch (Exception e) {
            Logger.logError(e);
        }
        return result;
    }

    /**
     * An index past the end also yields -1, since isNull treats it as null.
     */
    public static int getIntAt(JSONArray jsonArray, int index) {
        if (jsonArray.isNull(index))
            return -1;
        int result = -1;
        try {
            result = jsonArray.getInt(index);
        } catch (Exception e) {
            Logger.logError(e);
        }
        return result;
    }
}
