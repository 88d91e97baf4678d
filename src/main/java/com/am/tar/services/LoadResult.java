/*
 * Carries everything one catalogue load produces, and is Serializable so ContentLoader can store a
 * whole successful result in its cache file.
 */
package com.am.tar.services;

import com.am.tar.data.Category;
import com.am.tar.data.Channel;
import com.am.tar.data.LanguageEntry;
import com.am.tar.data.NameValue;

import java.io.Serializable;
import java.util.ArrayList;

public class LoadResult implements Serializable {
    public boolean success = false;
    public String message = "";
    /**
     * Holds the integer version parsed from the server, in boxed form.
     */
    public Object dbVersion = null;
    public ArrayList<String> remoteUrls = null;
    public ArrayList<String> localPaths = null;
    public ArrayList<Category> categories = null;
    public ArrayList<NameValue> countries = null;
    public ArrayList<LanguageEntry> languages = null;
    public ArrayList<Channel> shows = null;
}
