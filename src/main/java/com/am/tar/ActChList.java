/*
 * Loads a channel catalogue in the background, shows it in a list that can be filtered by country,
 * category and language, and plays a tapped channel in an external player or the in-app Rtsp
 * screen. Startup runs onCreate → checkDatabase → updateChannels → FetchChannelsTask. The result
 * passes through applyLoadResult, which builds the spinner arrays, the list adapter and the first
 * filterChannels call, and then StartDownloadTask hands files not yet on disk to DownloadSrv. The
 * static spinner indices, favourite ids and load category are written to default SharedPreferences
 * by savePrefs and read back by loadPrefs. A tap runs applyChannelData, then ResolveUrlTask when
 * the URL is not a stream, then playVideo.
 */
package com.am.tar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.am.tar.data.Category;
import com.am.tar.data.Channel;
import com.am.tar.data.ChannelDatabase;
import com.am.tar.data.LanguageEntry;
import com.am.tar.data.NameValue;
import com.am.tar.services.ContentLoader;
import com.am.tar.services.DownloadSrv;
import com.am.tar.services.LoadResult;
import com.am.tar.ui.ChannelListAdapter;
import com.am.tar.util.Config;
import com.am.tar.util.HttpHelper;
import com.am.tar.util.Logger;
import com.am.tar.util.StreamResolver;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * One listener serves all three spinners. Button clicks reach onClick through
 * setOnClickListener(this), so the base activity must supply the View.OnClickListener half.
 */
public class ActChList extends AdBaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Passed as a string to FetchChannelsTask, which hands it to ContentLoader.load as the mode.
     */
    public static int fetchMode = 1;
    /**
     * Set by the refresh menu item or when the last fetch is stale. applyLoadResult persists
     * lastFetchTime and then clears the flag, so a forced refresh applies to one successful load
     * only.
     */
    public static boolean fetchFromServer = false;

    private Dialog loadingDialog;
    private ChannelDatabase dbHelper;
    private String playerPackage = "";
    private String playerActivity = "";
    /**
     * Comes from getLogDir and is "" when the directory could not be made; ContentLoader.load
     * receives it as is.
     */
    private String dataDir;

    /**
     * Persisted under the key "mx_verfied"; populateList sets it to true when no external player
     * package has been found.
     */
    private boolean mxVerified = false;
    /**
     * These indices are static, so they outlive a single activity instance as well as being saved
     * in the bundle and in preferences.
     */
    private static int countryIndex = 0;
    private static int categoryIndex = 0;
    private static int languageIndex = 0;
    /**
     * Selects the view: 0 is all channels with spinner filters, 1 is favourites, 2 is user links.
     * filterChannels compares against it to skip work when nothing changes.
     */
    private int loadCategory = 0;
    /**
     * Set true by applyLoadResult and saved under the bundle key "version". While it is false,
     * filterChannels starts a new fetch when it finds no channels.
     */
    private boolean dataLoaded = false;
    private int listPosition = 0;
    /**
     * Looked up lazily on the first real filterChannels pass and reused after that.
     */
    private ImageView favButton = null;
    private ImageView showAllButton = null;
    private ImageView userButton = null;

    private String fetchFilter = "";
    /**
     * Read from preferences and handed to ContentLoader; this activity never writes it.
     */
    private int dbVersion = 0;
    /**
     * categories and languages hold an "All" entry at index 0. countries is copied as is, and
     * filterChannels treats index 0 as no filter and the last index as a not-equal match.
     */
    private Category[] categories = null;
    private NameValue[] countries = null;
    private LanguageEntry[] languages = null;
    /**
     * Channel ids kept as strings, matching the ":"-joined form stored under PRF_FAV.
     */
    private HashSet<String> favorites = new HashSet<>();
    private ArrayList<Channel> channels = new ArrayList<>();
    /**
     * After a load this is the result's shows list itself, so it holds every loaded channel, not
     * only user links; filterChannels treats an empty list as nothing loaded.
     */
    private ArrayList<Channel> userChannels = new ArrayList<>();
    private ArrayList<Category> categoryList = new ArrayList<>();
    private ArrayList<NameValue> countryList = new ArrayList<>();
    private ArrayList<LanguageEntry> languageList = new ArrayList<>();

    ChannelListAdapter adapter = null;
    /**
     * In seconds since the epoch, compared against the current time in FetchChannelsTask.
     */
    long lastFetchTime = 0;
    /**
     * Holds the URL and title parked by playVideo until confirm dialog 20 is accepted.
     */
    String pendingUrl = "";
    String pendingName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The orientation comes from a boolean resource; if the lookup fails the default
        // orientation stays.
        try {
            if (getResources().getBoolean(R.bool.landscape)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception ex) {
            // ignore
        }
        setAdsHidden(true);
        super.onCreate(savedInstanceState);
        // Runs before the fetch starts, because it fills the spinner indices, favourites and
        // server URL that the fetch and the filters depend on.
        loadPrefs();
        dataDir = getLogDir();
        dbHelper = new ChannelDatabase(this);
        // Kept open for the activity's life and closed in onDestroy.
        dbHelper.open(true);
        setContentView(R.layout.act_ch_list);
        dataLoaded = false;
        if (savedInstanceState != null) {
            try {
                this.dataLoaded = savedInstanceState.getBoolean("version", false);
                this.listPosition = savedInstanceState.getInt("pos", 0);

            } catch (Exception ex) {
                //ignore;
            }
        }
        // Starts a fetch on every creation, including after rotation; setupListeners wires the
        // list and buttons before any result arrives.
        checkDatabase(false);
        setupListeners();
        initAds();

    }

    @Override
    public void onResume() {
        super.onResume();
        // playVideo sets interstitialReady before leaving for a player, so coming back shows one
        // interstitial and clears the flag.
        if (interstitialReady) showNextInterstitial();
        interstitialReady = false;
        this.restoreListPosition();
    }

    @Override
    public void onPause() {
        super.onPause();
        ListView lvData = findViewById(R.id.lv_data);
        listPosition = lvData.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            dbHelper.close();
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The "version" key carries dataLoaded. The spinner indices are static, but they are also
        // stored here so they come back in onRestoreInstanceState.
        outState.putInt("pos", this.listPosition);
        outState.putBoolean("version", this.dataLoaded);
        outState.putInt("cntry", countryIndex);
        outState.putInt("ctgry", categoryIndex);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.listPosition = savedInstanceState.getInt("pos", 0);
        this.dataLoaded = savedInstanceState.getBoolean("version", false);
        countryIndex = savedInstanceState.getInt("cntry", 0);
        categoryIndex = savedInstanceState.getInt("ctgry", 0);
    }

    /**
     * Falls back to the top when the list has fewer rows than the saved position; for example, 5
     * rows and position 8 selects 0. Spinners are restored only in the all-channels view. Index 0
     * is skipped because a newly set spinner adapter already shows it.
     */
    protected void restoreListPosition() {
        try {
            ListView lv = findViewById(R.id.lv_data);
            if (lv != null) {
                if (lv.getCount() > this.listPosition) {
                    lv.setSelection(this.listPosition);
                } else {
                    lv.setSelection(0);
                }
            }
            if (this.loadCategory == 0) {
                if (countryIndex > 0) {
                    Spinner s = findViewById(R.id.spn_country);
                    s.setSelection(countryIndex);
                }
                if (categoryIndex > 0) {
                    Spinner s = findViewById(R.id.spn_cat);
                    s.setSelection(categoryIndex);
                }
                if (languageIndex > 0) {
                    Spinner s = findViewById(R.id.spn_lang);
                    s.setSelection(languageIndex);
                }
            }
        } catch (Exception ex) {
            // ignore;
        }
    }


    /**
     * Prefers the external cache directory and falls back to internal files. It appends
     * ".log_lcl", creates the directory if needed and returns "" if creation fails or throws.
     */
    private String getLogDir() {
        String dir = this.getFilesDir().getAbsolutePath();

        // getExternalCacheDir returns null when shared storage is not available, which keeps the
        // internal path.
        if (this.getExternalCacheDir() != null) dir = this.getExternalCacheDir().getAbsolutePath();
        try {
            dir += File.separator + ".log_lcl";
            File dirF = new File(dir);
            if (dirF.exists()) return dir;
            if (!dirF.exists() && !dirF.mkdir()) dir = "";


        } catch (Exception ex) {
            // ignore
            dir = "";
        }
        return dir;
    }


    /*
     * ============ Create Options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.launcher, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Forces a server fetch by setting the flag before handleMenuAction(1) reaches
            // updateChannels.
            case R.id.mn_refresh:
                fetchFromServer = true;
                handleMenuAction(1);
                return true;
            case R.id.mn_feedback:
                sendFeedback();
                return true;
        }

        return false;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Spinners are told apart by view id. Any change resets the scroll position and forces a
        // refilter in the current view, even if the category is unchanged.
        switch (parent.getId()) {
            case R.id.spn_country:
                countryIndex = pos;
                break;
            case R.id.spn_cat:
                categoryIndex = pos;
                break;
            case R.id.spn_lang: {
                languageIndex = pos;
            }
        }

        this.listPosition = 0;
        filterChannels(this.loadCategory, true);
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onClick(View v) {
        // The view buttons call filterChannels without force, so tapping the view already shown
        // does nothing.
        switch (v.getId()) {
            case R.id.img_add_remove_fav:
                toggleFavorite(v);
                break;
            case R.id.btn_show_all:
                filterChannels(0, false);
                break;
            case R.id.btn_fav:
                filterChannels(1, false);

                break;
            case R.id.btn_user:
                filterChannels(2, false);
                break;
            case R.id.btn_add:
                showAddLinkDialog();
                break;

        }
    }

    /**
     * For catalogue channels this flips the favourite flag, swaps the icon to the opposite action
     * and persists the id set at once. For user channels the same icon deletes the link. A tag
     * that is not a Channel throws and is ignored.
     */
    private void toggleFavorite(View v) {
        try {
            Channel chItem = (Channel) v.getTag();
            if (!chItem.userData) {

                ImageView ivFav = (ImageView) v;
                if (chItem.favorite) {
                    ivFav.setImageResource(R.mipmap.ic_bookmark);
                    chItem.favorite = false;
                    this.favorites.remove("" + chItem.id);
                } else {
                    ivFav.setImageResource(R.mipmap.ic_rm_bookmark);
                    chItem.favorite = true;
                    this.favorites.add("" + chItem.id);
                }
                savePrefs();
            } else {
                this.deleteUserTV(v);
            }
        } catch (Exception ex) {
            //ignore;
        }

    }


    /**
     * The clicked Channel is read from the adapter at the clicked position, so it is correct under
     * the current filter.
     */
    protected void setupListeners() {
        ListView lvData = findViewById(R.id.lv_data);

        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                ListView ls = (ListView) parent;
                Channel tvItem = (Channel) (ls.getAdapter().getItem(position));
                applyChannelData(tvItem);
            }

        });
        findViewById(R.id.btn_fav).setOnClickListener(this);
        findViewById(R.id.btn_show_all).setOnClickListener(this);
        findViewById(R.id.btn_user).setOnClickListener(this);
        findViewById(R.id.btn_add).setOnClickListener(this);
    }

    @Override
    protected void loadPrefs() {
        super.loadPrefs();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        admobIdPrimary = preferences.getString("adf_1", "");
        admobIdSecondary = preferences.getString("adf_2", "");
        appLovinId = preferences.getString("adb_2", "");
        splashAdId = preferences.getString("adb_1", "");
        dbVersion = preferences.getInt("DB_VE", 0);
        this.loadCategory = preferences.getInt("load_category", 0);
        countryIndex = preferences.getInt("cntry", 0);
        categoryIndex = preferences.getInt("ctgry", 0);
        languageIndex = preferences.getInt("lng", 0);
        mxVerified = preferences.getBoolean("mx_verfied", false);

        // Favourites are stored as ":id1:id2", so split gives an empty first element and the loop
        // starts at 1; ":12:40" adds "12" and "40", and "" adds nothing. Ids are added to the
        // existing set without clearing it first.
        String newVals = preferences.getString("PRF_FAV", "");
        lastFetchTime = preferences.getLong("last_fetch_tvs", 0);
        String[] favoriteIds = newVals.split(":");
        if (favoriteIds != null) {
            for (int i = 1; i < favoriteIds.length; i++) {
                favorites.add(favoriteIds[i]);
            }
        }
        // A non-empty stored URL replaces the server address in Config before any fetch runs.
        String dataUrl = preferences.getString("data_url", "");
        Logger.logFormat("read url from preference %s", dataUrl);
        if (!dataUrl.isEmpty()) {
            try {
                Config.setServerUrl(dataUrl);
            } catch (Exception ex) {
                ///ignore
            }
        }
    }

    @Override
    protected void savePrefs() {
        try {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(this);

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("load_category", this.loadCategory);
            editor.putInt("ctgry", categoryIndex);
            editor.putInt("cntry", countryIndex);
            editor.putInt("lng", languageIndex);
            editor.putBoolean("mx_verfied", this.mxVerified);

            // favourite ids joined with ':'
            String val = "";

            // Each id gets a leading ":" to match the split in loadPrefs; for example, {12, 40}
            // gives ":12:40" in set iteration order.
            for (String s : this.favorites) {
                val += ":" + s;
            }
            editor.putString("PRF_FAV", val);

            Logger.logFormat("writting lastFetchTime %s, fetchFromServer %s", lastFetchTime, fetchFromServer);
            editor.putLong("last_fetch_tvs", lastFetchTime);

            editor.commit();
        } catch (Exception ex) {
            // ignore;
        }
    }

    /**
     * Any open dialog is dismissed first, so a show request replaces the current dialog rather
     * than stacking a second one. msg is used only when show is true.
     */
    protected void showLoading(boolean show, String msg) {
        try {
            if (loadingDialog != null) {
                try {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                } catch (Exception ex) {
                    // ignore
                }
            }
            if (show)
                loadingDialog = showProgressDialog(this, "", msg);

        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Builds a new adapter over channels on each load and then reapplies the saved position.
     */
    public void populateList() {
        showLoading(false, "");
        adapter = new ChannelListAdapter(this, R.layout.lst_element, channels);
        ListView lv = findViewById(R.id.lv_data);
        lv.setAdapter(adapter);
        restoreListPosition();

        // On the first load playerPackage is still empty here, because applyLoadResult calls
        // detectPlayer only after this method.
        if (this.playerPackage == "" && !this.mxVerified) {
            this.mxVerified = true;
        }
    }

    public void showAddLinkDialog() {
        View user_input = LayoutInflater.from(this).inflate(R.layout.dlg_add, null);
        final AlertDialog.Builder aBuilder = new AlertDialog.Builder(this);

        aBuilder.setView(user_input);
        final EditText name = user_input.findViewById(R.id.edt_name);
        final EditText link = user_input.findViewById(R.id.edt_url);
        final CheckBox shr = user_input.findViewById(R.id.chk_share);

        // The dialog cannot be dismissed by tapping outside; the positive button passes name, URL
        // and share flag on unchanged.
        aBuilder.setCancelable(false).setPositiveButton(R.string.add_user_link,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {

                            addUserChannel(name.getText().toString(), link.getText().toString(), shr.isChecked());
                        } catch (Exception ex) {
                            //ignore
                        }
                    }
                }).setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = aBuilder.create();
        alertDialog.show();
    }

    /**
     * Rejects an empty name or a URL that HttpHelper does not accept as a stream. The database
     * insert runs first to supply the id. The channel is then added to both lists and the adapter,
     * the view is refiltered and the link is posted to the server in the background.
     */
    public void addUserChannel(String name, String url, boolean share) {
        try {
            if (name.isEmpty() || !HttpHelper.isStreamUrl(url)) {
                showToast(getString(R.string.add_ch_err));
                return;
            }
            Channel newItem = new Channel();

            newItem.url = url;
            newItem.name = name;
            newItem.id = (int) this.dbHelper.insertChannel(newItem);
            newItem.userData = true;
            newItem.favorite = false;
            newItem.categoryId = -1;
            newItem.country = "-1";

            newItem.languageName = "ar";

            newItem.logoFile = "";
            channels.add(newItem);
            this.userChannels.add(newItem);
            adapter.addChannel(newItem);
            filterChannels(this.loadCategory, true);
            new AddLinkTask().execute(name, url, "" + share);
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * The icon's tag carries the Channel. Its row is deleted by id and the object is removed from
     * both lists and the adapter before refiltering.
     */
    public void deleteUserTV(View v) {
        try {
            Channel item = (Channel) v.getTag();
            dbHelper.deleteChannel(item.id);
            channels.remove(item);
            this.userChannels.remove(item);
            adapter.removeChannel(item);
            filterChannels(this.loadCategory, true);
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Checks the two player packages in order, with the first one preferred. If neither is
     * installed, both fields stay empty and playVideo falls back to the confirm dialog.
     */
    private boolean detectPlayer() {
        playerPackage = "";
        playerActivity = "";
        if (this.isPackageInstalled("com.mxtech.videoplayer.pro")) {
            this.playerPackage = "com.mxtech.videoplayer.pro";
            this.playerActivity = "com.mxtech.videoplayer.ActivityScreen";
        } else if (this.isPackageInstalled("com.mxtech.videoplayer.ad")) {
            playerPackage = "com.mxtech.videoplayer.ad";
            playerActivity = "com.mxtech.videoplayer.ad.ActivityScreen";
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("Closing ")
                .setMessage("Are you sure you want to close the TV list?")
                .setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();
                            }
                        }).setNegativeButton("No", null).show();

    }

    private void playVideo(String url, String name) {
        Logger.logWarning("Open URL to play video " + url + " name: " + name);
        this.showLoading(false, "");
        // Non-stream input, such as an unresolved URL, stops here after the loading dialog is
        // closed.
        if (!HttpHelper.isStreamUrl(url)) {
            return;
        }

        // Set before any route is taken, so onResume shows an interstitial after whichever player
        // returns.
        interstitialReady = true;
        if (url.startsWith("ext")) {

            url = url.replaceFirst("ext", "");
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(url));
            startActivityForResult(intent, 1);
            return;
        }
        // Links on the video-site host are also handed to whatever app claims them.
        if (url.contains(".youtube.com")) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(url));
            startActivityForResult(intent, 1);
            return;
        }

        // The detected player is addressed by an explicit component, with the title passed under
        // both key spellings.
        if (!this.playerPackage.isEmpty()) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(url));
            intent.putExtra("secure_uri",true);
            intent.putExtra("Title", name);
            intent.putExtra("title", name);
            intent.setPackage(this.playerPackage);
            intent.setClassName(this.playerPackage, playerActivity);
            startActivityForResult(intent, 1);

        } else {
            // When no external player was detected, the URL is parked here. Confirm dialog id 20
            // leads to onAdEvent, which plays pendingUrl in the Rtsp activity.
            pendingUrl = url;
            pendingName = name;
            showConfirmDialog(this.getString(R.string.mx), 20);
        }

    }

    /**
     * Opens the in-app player with request code 0, which onActivityResult ignores.
     */
    private void playRtsp(String url, String name) {
        Intent intent = new Intent(this, Rtsp.class);
        intent.putExtra(Rtsp.PATH_EXTRA, url);
        intent.putExtra(Rtsp.TITLE_EXTRA, name);
        startActivityForResult(intent, 0);
    }

    /**
     * Direct stream URLs play at once. Other URLs are resolved off the main thread while the
     * loading dialog shows, and playVideo closes that dialog when the result comes back.
     */
    private void applyChannelData(Channel tvItem) {
        if (!this.isNetworkAvailable()) {
            showErrorDialog("No Iternet connect!");
            return;
        }

        String url = tvItem.url.trim();
        String name = tvItem.name;
        if (HttpHelper.isStreamUrl(url)) {
            playVideo(url, name);
        } else {
            showLoading(true, getString(R.string.prepare_link));
            new ResolveUrlTask().execute(url, name);
        }
    }


    /**
     * Without a network connection this returns before showing the loading dialog. A
     * NameNotFoundException from the package lookup lands in the catch, which closes the dialog.
     */
    private void updateChannels() {
        try {
            if (!this.isNetworkAvailable()) {
                showErrorDialog("Error: No connection!");
                return;
            }

            showLoading(true, this.getResources().getString(R.string.loading));
            this.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0);

            new FetchChannelsTask().execute("" + fetchMode);
        } catch (Exception ex) {
            this.showLoading(false, "Update DB exception");
        }
    }

    /**
     * Spinner position equals array index. With 3 categories the array has length 4 and "All" is
     * at 0, so categoryIndex 2 selects categoryList[1]. countries gets no "All" entry.
     */
    private void buildFilterArrays() {
        this.categories = new Category[this.categoryList.size() + 1];
        categories[0] = new Category(0, getString(R.string.all));
        int i = 1;
        for (Category category : this.categoryList) {
            this.categories[i] = category;
            i++;
        }

        this.countries = new NameValue[this.countryList.size()];
        i = 0;
        for (NameValue country : this.countryList) {
            this.countries[i] = country;
            i++;
        }
        this.languages = new LanguageEntry[this.languageList.size() + 1];
        this.languages[0] = new LanguageEntry("", getString(R.string.all));
        i = 1;
        for (LanguageEntry language : this.languageList) {
            this.languages[i] = language;
            i++;
        }

    }

    /**
     * A null result keeps the earlier lists but still rebuilds the spinners and list. Listeners
     * are attached after the adapters are set, and filterChannels is forced at the end so the
     * saved view and filters apply.
     */
    protected void applyLoadResult(LoadResult res) {
        this.dataLoaded = true;
        if (res != null) {
            this.categoryList = res.categories;
            this.countryList = res.countries;
            this.languageList = res.languages;
            this.userChannels = res.shows;
            // channels is a copy, while userChannels shares the result's list.
            this.channels = new ArrayList<>();
            this.channels.addAll(res.shows);
        }
        this.buildFilterArrays();
        Spinner spinnerC = findViewById(R.id.spn_country);
        ArrayAdapter<NameValue> dataAdapterC = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, this.countries);
        dataAdapterC
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerC.setAdapter(dataAdapterC);

        Spinner spinnerCat = findViewById(R.id.spn_cat);
        ArrayAdapter<Category> dataAdapterCat = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, this.categories);
        dataAdapterCat
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCat.setAdapter(dataAdapterCat);

        Spinner spinnerLang = findViewById(R.id.spn_lang);
        ArrayAdapter<LanguageEntry> dataAdapterLng = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, this.languages);
        dataAdapterLng
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLang.setAdapter(dataAdapterLng);

        spinnerCat.setOnItemSelectedListener(this);
        spinnerC.setOnItemSelectedListener(this);
        spinnerLang.setOnItemSelectedListener(this);
        this.populateList();
        this.filterChannels(this.loadCategory, true);

        // Persists the lastFetchTime set by FetchChannelsTask on a server fetch and then clears
        // the flag, so the next start uses the staleness check again.
        if (fetchFromServer) {
            savePrefs();
            fetchFromServer = false;
        }
        this.detectPlayer();
    }

    protected void filterChannels(int fetchCategory, boolean force) {
        try {
            // Without force, a call for the view already shown returns at once and leaves any open
            // dialog as it is.
            if (fetchCategory != loadCategory || force) {
                this.showLoading(true, "Loading....");
                // With no channels held there is nothing to filter: the loading dialog shown above
                // is closed, and a new fetch is started only while no load has come in, so an
                // empty catalogue is not fetched again and again.
                if (this.userChannels == null || this.userChannels.size() <= 0) {
                    this.showLoading(false, "");
                    if (!this.dataLoaded) this.checkDatabase(true);
                    return;
                }
                this.loadCategory = fetchCategory;
                listPosition = 0;

                if (favButton == null) {
                    favButton = findViewById(R.id.btn_fav);
                    showAllButton = findViewById(R.id.btn_show_all);
                    userButton = findViewById(R.id.btn_user);
                }

                // All three buttons are reset to inactive, and then the selected one is
                // highlighted below.
                showAllButton.setBackgroundColor(getResources().getColor(R.color.bg_inactive));
                favButton.setBackgroundColor(getResources().getColor(R.color.bg_inactive));
                userButton.setBackgroundColor(getResources().getColor(R.color.bg_inactive));

                View allFilter = findViewById(R.id.ly_all_filter);
                View userTool = findViewById(R.id.ly_user_tool);


                switch (loadCategory) {
                    case 0: { //all
                        String filter = "";

                        //country filter
                        allFilter.setVisibility(View.VISIBLE);
                        userTool.setVisibility(View.GONE);
                        showAllButton.setBackgroundColor(getResources().getColor(R.color.bg_active));
                        // For example, with 5 countries, countryIndex 2 gives "cnt=" plus
                        // countries[2].key, while countryIndex 4, the last entry, gives "cnt!="
                        // plus countries[4].key.
                        if (countryIndex != 0) {
                            if (countryIndex == this.countries.length - 1) {
                                //last entry: any country not in the list

                                filter = this.joinFilter(filter, "cnt!=" + this.countries[countryIndex].key, " AND ");
                            } else {
                                filter = this.joinFilter(filter, "cnt=" + this.countries[countryIndex].key, " AND ");
                            }
                        }


                        // Adding categoryIndex 3 to the country example gives "cnt=<key> AND
                        // catg=<categories[3].id>"; the adapter's filter reads this string.
                        if (categoryIndex > 0) {
                            filter = this.joinFilter(filter, "catg=" + this.categories[categoryIndex].id, " AND ");
                        }

                        if (languageIndex > 0) {
                            // languages[0] is the "All" entry too.
                            filter = this.joinFilter(filter, "lng_name=" + this.languages[languageIndex].code, " AND ");
                        }

                        adapter.getFilter().filter(filter);
                    }
                    break;
                    case 1:

                        favButton.setBackgroundColor(getResources().getColor(R.color.bg_active));
                        allFilter.setVisibility(View.GONE);
                        userTool.setVisibility(View.GONE);
                        // Views 1 and 2 ignore the spinners and pass a single fixed clause to the
                        // adapter filter.
                        adapter.getFilter().filter("fav=true");
                        break;
                    case 2:
                        userButton.setBackgroundColor(getResources().getColor(R.color.bg_active));
                        allFilter.setVisibility(View.GONE);
                        userTool.setVisibility(View.VISIBLE);
                        adapter.getFilter().filter("user_data=true");
                        break;
                }

                // After any refilter the list scrolls back to the top.
                ListView lv = findViewById(R.id.lv_data);
                lv.setSelection(0);

            } else {
                return;
            }
        } catch (Exception ex) {

        }

        // Also reached after an exception in the block above, so the loading dialog does not stay
        // open.
        this.showLoading(false, "Loading....");
    }

    /**
     * With an empty current filter only the new clause is returned; ("cnt=x", "catg=3", " AND ")
     * gives "cnt=x AND catg=3".
     */
    private String joinFilter(String curFilter, String newFilter, String op) {

        return (curFilter == "") ? newFilter : curFilter + op + newFilter;
    }

    /**
     * Starts a fetch through updateChannels whatever force is, and closes the dialog if that
     * throws.
     */
    protected void checkDatabase(boolean force) {
        try {
            updateChannels();
        } catch (Exception ex) {
            this.showLoading(false, "check DB exception");
        }
    }


    @Override
    protected void onAdEvent(int selectedId) {
        // Confirm dialog 20 is the one shown by playVideo when no player is found; accepting it
        // plays the parked URL in Rtsp.
        switch (selectedId) {
            case 20:
                this.playRtsp(pendingUrl, pendingName);
                break;
        }
    }

    /**
     * The Cancel of a confirm dialog: dialog 20 opens MX Player's store page.
     */
    @Override
    protected void onAdResult(int actionId) {
        handleMenuAction(actionId);
    }

    @Override
    protected void refreshAds() {
    }

    /**
     * Action 1 refetches, 2 opens Config.fallbackUrl, and 20 opens the market page for the free
     * player package.
     */
    protected void handleMenuAction(int selectedId) {
        switch (selectedId) {
            case 1:
                this.updateChannels();
                break;
            case 2:
                openMarket(Config.fallbackUrl);
                break;
            case 20:
                openMarket("market://details?id=com.mxtech.videoplayer.ad");

                break;
        }
    }

    private void sendFeedback() {
        // The chooser lets the user pick an email app; the rfc822 type limits the list to mail
        // handlers.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"feedback@mail.example", ""});
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Channels Arabe Tv ]");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        intent.setType("message/rfc822");
        this.startActivity(Intent.createChooser(intent, "Send e-mail"));
    }

    /**
     * Despite the parameter name, a full URI is expected; a failure such as no app handling it is
     * ignored.
     */
    void openMarket(String packageName) {
        try {

            Logger.logFormat("open market for %s", packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(packageName));
            this.startActivity(intent);
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 15 reloads preferences when it returns.
        switch (requestCode) {
            case 15:
                this.loadPrefs();

                break;
            default:
                break;
        }
        return;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    private boolean isPackageInstalled(String packagename) {
        PackageManager pm = this.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected int getAdLayoutId() {
        return R.id.ad_layout_1;
    }

    /**
     * Takes (name, url, share); each value is turned into a string before submitLink runs.
     */
    public class AddLinkTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object... sParameters) {
            String args[] = new String[sParameters.length];
            for (int i = 0; i < sParameters.length; i++) {
                args[i] = sParameters[i].toString();
            }

            return this.submitLink(args);

        }

        protected String submitLink(String... data) {
            try {
                String name = URLEncoder.encode(data[0], "UTF-8");

                String link = data[1].replace(" ", "");

                link = URLEncoder.encode(link, "UTF-8");
                String request = Config.getBaseUrl() + Config.getAddUrl();

                link = link.trim();
                // The encoded link is empty only if the input was empty or all spaces, and then
                // nothing is sent.
                if (!link.isEmpty()) {
                    request = request + name + "&url=" + link + "&shr=" + data[2];
                    request += "&logo=NA&src=ch_info";
                    HttpHelper.fetchTextDefault(request);
                }

            } catch (Exception ex) {
                //ignore
            }
            return null;
        }

    }


    /**
     * Takes (url, name). channelName is set in the background step and read again in onPostExecute
     * to title the player.
     */
    public class ResolveUrlTask extends AsyncTask<Object, String, String> {
        String channelName = "";

        @Override
        protected String doInBackground(Object... sParameters) {
            String args[] = new String[sParameters.length];
            for (int i = 0; i < sParameters.length; i++) {
                args[i] = sParameters[i].toString();
            }

            return this.resolveUrl(args);

        }

        @Override
        protected void onPostExecute(String res) {
            this.onUrlResolved(res);
        }

        protected String resolveUrl(String... data) {

            String res = data[0];
            this.channelName = data[1];
            // Only non-stream input goes to StreamResolver, with two empty extra arguments;
            // playVideo still rejects the result if it is not a stream.
            if (!HttpHelper.isStreamUrl(res)) {
                return StreamResolver.resolveStreamUrl(res, "", "");
            }
            return res;
        }

        protected void onUrlResolved(String url) {

            ActChList.this.playVideo(url, this.channelName);
        }
    }


    /**
     * Runs ContentLoader off the main thread and adds the locally stored user links. onPostExecute
     * then applies the result on the UI thread.
     */
    public class FetchChannelsTask extends AsyncTask<Object, String, LoadResult> {

        @Override
        protected LoadResult doInBackground(Object... sParameters) {
            String args[] = new String[sParameters.length];
            for (int i = 0; i < sParameters.length; i++) {
                args[i] = sParameters[i].toString();
            }

            return this.fetchChannels(args);

        }

        @Override
        protected void onPostExecute(LoadResult res) {
            this.onChannelsFetched(res);
        }


        protected LoadResult fetchChannels(String... data) {
            LoadResult results = null;
            try {
                String mode = data[0];

                ContentLoader loader = new ContentLoader(ActChList.this, dbVersion);

                long curTime = System.currentTimeMillis() / 1000;
                // Times are in seconds, so a gap of more than 7280 forces a server fetch. With
                // lastFetchTime 0, as on first run, the gap is always larger.
                if (curTime - lastFetchTime > 2 * 3640L) {
                    fetchFromServer = true;
                }
                results = loader.load(dataDir, "", mode, fetchFilter, fetchFromServer);

                // Favourite flags come from the id set read by loadPrefs, so they survive a
                // reload.
                for (Channel ch : results.shows) {
                    ch.favorite = favorites.contains("" + ch.id);
                }

                // User links come from the local table, with column 0 as id, 1 as name and 2 as
                // url. They are added to the same shows list and flagged userData, which is what
                // the "user_data=true" filter and toggleFavorite check.
                Cursor cursor = ActChList.this.dbHelper.queryChannels();
                while (cursor.moveToNext()) {
                    Channel ch = new Channel();
                    ch.id = cursor.getInt(0);
                    ch.url = cursor.getString(2);
                    ch.userData = true;
                    ch.favorite = false;
                    ch.categoryId = -1;
                    ch.country = "yy";
                    ch.languageName = "ar";
                    ch.name = cursor.getString(1);
                    ch.logoFile = "";
                    results.shows.add(ch);
                }

                cursor.close();


                Logger.logFormat("lastFetchTime %s, fetchFromServer %s", lastFetchTime, fetchFromServer);
                // Set only on a server fetch. If an earlier step throws, results stays null, or
                // keeps the loaded shows without user rows when the cursor fails.
                if (fetchFromServer) lastFetchTime = curTime;
            } catch (Exception ex) {
                //ignore
            }
            return results;
        }

        /**
         * On success the same result goes on to StartDownloadTask; a null result or one without
         * success shows the connection error instead.
         */
        protected void onChannelsFetched(LoadResult res) {
            ActChList.this.showLoading(false, "Update TV information done");
            if (res != null && res.success) {
                ActChList.this.applyLoadResult(res);

                new StartDownloadTask().execute(res);
            } else {
                String errMsg = ActChList.this.getString(R.string.error_connection);
                ActChList.this.showErrorDialog(errMsg);
            }

        }

        @Override
        protected void onCancelled() {
            ActChList.this.showLoading(false,
                    "Update TVs informaion Cancel");
        }
    }


    /**
     * Receives the LoadResult from FetchChannelsTask and runs the file check off the main thread.
     */
    public class StartDownloadTask extends AsyncTask<Object, String, String> {

        @Override
        protected String doInBackground(Object... sParameters) {
            LoadResult results[] = new LoadResult[sParameters.length];
            for (int i = 0; i < sParameters.length; i++) {
                results[i] = (LoadResult) sParameters[i];
            }
            return this.startDownloads(results);
        }

        protected String startDownloads(LoadResult... data) {
            try {
                LoadResult result = data[0];

                ArrayList<String> sourceUrls = new ArrayList<>();
                ArrayList<String> targetUrls = new ArrayList<>();

                // remoteUrls[i] pairs with localPaths[i], so localPaths must be at least as long
                // as remoteUrls. Otherwise the index exception is caught and no service starts.
                // Only pairs whose local file is missing are queued.
                for (int i = 0; i < result.remoteUrls.size(); i++) {
                    String tempTargetUrl = result.localPaths.get(i);
                    String tempSourceUrl = result.remoteUrls.get(i);

                    File cFile = new File(tempTargetUrl);
                    if (!cFile.exists()) {
                        sourceUrls.add(tempSourceUrl);
                        targetUrls.add(tempTargetUrl);
                    }
                }
                // The service is started even when both lists are empty.
                Intent intent = new Intent(ActChList.this, DownloadSrv.class);
                intent.putExtra("SOURCE_URLS", sourceUrls);
                intent.putExtra("TARGET_URLS", targetUrls);

                ActChList.this.startService(intent);

            } catch (Exception ex) {
                // ignore
            }

            return null;
        }
    }
}
