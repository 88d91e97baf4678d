/*
 * Fetches the channel catalogue as JSON from the configured server, turns its arrays into lists of
 * countries, categories, languages and channels, and keeps the last successful result in a private
 * file for reuse. load drives the work: it tries the cache unless told otherwise, then reads the
 * server, checks the status field, runs each parse helper into a new LoadResult and saves that
 * result. Each parse helper catches its own errors and returns what it built so far, so a
 * malformed section leaves its list short or empty instead of failing the load. The directory
 * field set by load is read later by parseTvs and isInsideDirectory to build and check logo paths.
 */
package com.am.tar.services;

import android.app.Activity;

import com.am.tar.data.Category;
import com.am.tar.data.Channel;
import com.am.tar.data.LanguageEntry;
import com.am.tar.data.NameValue;
import com.am.tar.util.Config;
import com.am.tar.util.HttpHelper;
import com.am.tar.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentLoader extends JsonArrays {

    /**
     * Base directory for logo files; load sets it before parsing, so parseTvs and
     * isInsideDirectory build and check paths against the directory of the current call.
     */
    private String directory;
    Activity activity;
    int mode;

    public ContentLoader(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * With fromServer false, a cached successful result is returned without contacting the server;
     * fromServer true always reads the server. The result is never null.
     */
    public LoadResult load(String path, String appTitle, String fetchMode, String fetchFilter, boolean fromServer) {
        LoadResult result = null;
        if (!fromServer) {
            result = readCache();
        }

        // A cached result counts only when its success flag is set; otherwise the server is read,
        // and a failure there leaves success false with the error text as the message.
        if ((result == null) || (!result.success)) {
            directory = path;
            String url = Config.getServerUrl();
            // A new object is needed only on a cache miss; from here on result is non-null, so
            // every error path below has an object to fill in.
            if (result == null) {
                result = new LoadResult();
            }
            try {
                Logger.logFormat("reading from server");
                String strResult = HttpHelper.fetchTextDefault(url);
                // a response that is itself a link is handed back as the message
                if (strResult.startsWith("ht")) {
                    result.success = true;
                    result.message = strResult;
                    return result;
                }

                JSONObject json = new JSONObject(strResult);
                // getString throws when status is missing, and the catch below then reports that
                // as a failed load.
                String status = json.getString("status");
                if (!status.equals("err")) {
                    Logger.logDebug("status is oK");
                } else {
                    String error = json.getString("error");
                    result.success = false;
                    result.message = error;
                    return result;
                }

                // Replaces any object left from the cache step, so a successful load carries only
                // freshly parsed data.
                result = new LoadResult();

                // Each helper returns an empty list, or 0 for the version, when its key is absent
                // from the response.
                int dbVersion = parseDbVersion(json);
                result.countries = parseCountries(json);
                result.categories = parseCategories(json);
                result.languages = parseLanguages(json);

                // Fills result.shows, remoteUrls and localPaths directly; its return value is not
                // used here.
                parseTvs(json, appTitle, result, mode);

                result.success = true;
                result.message = "Done!";
                result.dbVersion = dbVersion;

                Logger.logDebug("Done OK");
                if (result.success) {
                    // A write failure is only logged; the caller still receives the successful
                    // result.
                    writeCache(result);
                }
                return result;
            } catch (Exception e) {
                // Reached for network, JSON or other errors; the message is the exception's own
                // text, which may be null.
                Logger.logException(e);
                result.success = false;
                result.message = e.getMessage();
            }
        }
        return result;
    }

    /**
     * Serializes the whole LoadResult into the app-private file, replacing any earlier copy; the
     * write succeeds only if every nested list element type is serializable as well.
     */
    private void writeCache(LoadResult result) {
        String FILE_NAME = "good_res";
        try {
            FileOutputStream fos = activity.openFileOutput(FILE_NAME, Activity.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(result);
            os.close();
            fos.close();
        } catch (Exception e) {
            Logger.logDebug("01 File write failed: " + e);
        }
    }

    /**
     * Returns null when the file is missing, unreadable or holds something that is not a
     * LoadResult.
     */
    private LoadResult readCache() {
        LoadResult result = null;
        String FILE_NAME = "good_res";
        FileInputStream fis = null;
        try {
            fis = activity.openFileInput(FILE_NAME);
            ObjectInputStream is = new ObjectInputStream(fis);
            result = (LoadResult) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {
            Logger.logDebug("Can not read file: " + e);
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException e) { }
        }
        return result;
    }

    /**
     * Each tvs entry is an array of id, category id, country, language, name, logo file and stream
     * URL in that order; null entries and entries with a null id are skipped.
     */
    private ArrayList<Channel> parseTvs(JSONObject json, String appTitle, LoadResult result, int mode) {

        ArrayList<Channel> shows = new ArrayList<>();
        try {
            JSONArray tvs = json.getJSONArray("tvs");
            int count = tvs.length();

            // These two lists grow together, so each logo URL sits at the same index as its local
            // path.
            result.remoteUrls = new ArrayList<>();
            result.localPaths = new ArrayList<>();

            for (int i = 0; i < count; i++) {
                if (tvs.isNull(i))
                    continue;

                Channel show = new Channel();
                JSONArray elem = tvs.getJSONArray(i);
                if (elem.isNull(0))
                    continue;

                show.id = getIntAt(elem, 0);
                show.categoryId = getIntAt(elem, 1);
                show.country = getStringAt(elem, 2);
                show.languageName = getStringAt(elem, 3);
                show.name = getStringAt(elem, 4);
                show.logoFile = getStringAt(elem, 5);
                show.url = getStringAt(elem, 6);
                shows.add(show);

                String urlStr = Config.getBaseUrl() + show.logoFile;
                String localPath = directory + File.separator + show.logoFile;
                // The channel stays in shows even when its logo path is rejected; only the
                // download pair is left out.
                if (!isInsideDirectory(localPath))
                    continue;

                result.localPaths.add(localPath);
                result.remoteUrls.add(urlStr);
            }
        } catch (Exception e) {
        }

        // Assigned after the try, so a parse error midway still keeps the channels read before it.
        result.shows = shows;
        return shows;
    }

    /**
     * Resolves both paths canonically and accepts only a file strictly below the directory. With
     * directory /data/x, logo a.png gives /data/x/a.png and passes; ../y.png resolves to
     * /data/y.png and fails; an empty name resolves to /data/x itself, which lacks the trailing
     * separator and fails.
     */
    private boolean isInsideDirectory(String localPath) {
        try {
            String base = new File(directory + File.separator).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            String target = new File(localPath).getCanonicalPath();
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each entry holds the category id and then its name.
     */
    private ArrayList<Category> parseCategories(JSONObject json) {
        ArrayList<Category> categories = new ArrayList<>();
        try {
            JSONArray cats = json.getJSONArray("categories");
            int count = cats.length();

            for (int i = 0; i < count; i++) {
                if (cats.isNull(i))
                    continue;
                JSONArray elem = cats.getJSONArray(i);
                if (elem.isNull(0))
                    continue;

                Category cat = new Category();
                cat.id = getIntAt(elem, 0);
                cat.name = getStringAt(elem, 1);
                categories.add(cat);
            }
        } catch (Exception e) {
        }
        return categories;
    }

    private ArrayList<LanguageEntry> parseLanguages(JSONObject json) {
        ArrayList<LanguageEntry> languages = new ArrayList<>();
        try {
            // Each entry holds a language code and then its name.
            JSONArray obj = json.getJSONArray("langs");
            int count = obj.length();

            for (int i = 0; i < count; i++) {
                if (obj.isNull(i))
                    continue;
                JSONArray countryArray = obj.getJSONArray(i);
                if (countryArray.isNull(0))
                    continue;

                LanguageEntry lang = new LanguageEntry();
                lang.code = getStringAt(countryArray, 0);
                lang.name = getStringAt(countryArray, 1);
                languages.add(lang);
            }
        } catch (Exception e) {
        }
        return languages;
    }

    private ArrayList<NameValue> parseCountries(JSONObject json) {
        ArrayList<NameValue> countries = new ArrayList<>();
        try {
            JSONArray obj = json.getJSONArray("countries");
            int count = obj.length();

            for (int i = 0; i < count; i++) {
                if (obj.isNull(i))
                    continue;
                JSONArray countryArray = obj.getJSONArray(i);
                if (countryArray.isNull(0))
                    continue;

                NameValue country = new NameValue();
                country.name = getStringAt(countryArray, 0);
                // Index 1 of each country entry is not read; the name comes from index 0 and the
                // key from index 2.
                country.key = getStringAt(countryArray, 2);
                countries.add(country);
            }
        } catch (Exception e) {
        }
        return countries;
    }

    /**
     * Keeps the value at index 1 of the last entry whose index 1 is non-null; with
     * [["a",3],["b",5]] the result is 5, and it is 0 when the key is missing.
     */
    private int parseDbVersion(JSONObject json) {
        int dbId = 0;
        try {
            JSONArray ver = json.getJSONArray("db_version");
            int count = ver.length();

            for (int i = 0; i < count; i++) {
                if (ver.isNull(i))
                    continue;
                JSONArray verObj = ver.getJSONArray(i);
                if (verObj.isNull(1))
                    continue;

                dbId = getIntAt(verObj, 1);
            }
        } catch (Exception e) {
        }
        return dbId;
    }
}
