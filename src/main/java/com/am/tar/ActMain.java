/*
 * Shows a loading layout, then runs ConfigLoadTask in the background to get a text config. The
 * config comes from preferences, and is fetched again from the app URL, then the mirror URL, when
 * none is cached or it is older than 14490 seconds. Lines before the data marker become the grid's
 * channel list. Key=value lines after it set the data server URL and the static ad IDs that
 * AdBaseActivity uses. When the task ends, the grid is shown, a newly fetched config is saved, and
 * interstitials load. Tapping a cell opens the channel list, the settings screen or a web page.
 */
package com.am.tar;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.am.tar.ui.ItemAdapter;
import com.am.tar.ui.ListItem;
import com.am.tar.util.Config;
import com.am.tar.util.HttpHelper;
import com.am.tar.util.Logger;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.StartAppSDK;

import java.util.ArrayList;
import java.util.HashMap;

public class ActMain extends PlainAdActivity {

	/**
	 * Seconds since the epoch of the last successful fetch; 0 until one succeeds.
	 */
	private long lastFetchTime = 0;	
	private boolean showSplash = true;


	private ArrayList<ListItem> channels = new ArrayList<ListItem>();
	/**
	 * Config text last saved or fetched; also the fallback when both servers return nothing.
	 */
	private String configData = "";
	private HashMap<String, String> configMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		setTitle(R.string.buffering);
		showContent(false);		
		fetchConfig();
		initAds();		
	}

	@Override
	protected void initAds() {
		try {
			StartAppSDK.init(this, "", "", false);
			// showSplash has already been read from preferences, because the base onCreate calls
			// the overridden loadPrefs before this runs.
			if (showSplash){
				StartAppAd.disableSplash();
			}
		} catch (Exception e) {
		}
		super.initAds();
	}

	@Override
	protected void loadPrefs() {
		// The base reads the ad IDs; this adds the fetch time, cached config and splash flag.
		super.loadPrefs();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		lastFetchTime = prefs.getLong("last_fetch_conf", 0);
		configData = prefs.getString("conf_str", "");
		showSplash = prefs.getBoolean("splash", true);
	}

	protected void savePrefs() {
		try{
			// configChanged is true only after ConfigLoadTask fetched non-empty data in this run,
			// so stored values are otherwise left untouched, including when onDestroy calls this.
			if (!configChanged){
				Logger.logDebug("no need to update pref");
				return;
			}		

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);

			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("adf_1", admobIdPrimary);
			editor.putString("adf_2", admobIdSecondary);
			editor.putString("adb_2", appLovinId);
			editor.putString("adb_1", splashAdId);
			editor.putString("conf_str", configData);
			editor.putString("data_url",
					Config.getServerUrl());
			editor.putLong("last_fetch_conf", lastFetchTime);
			Logger.logFormat("Write lastFetchTimeConfig pref %s",lastFetchTime);
			editor.commit();
		}catch(Exception e){}
	}
	
	/*** Master view modifiers ***/
	private void showContent(boolean show) {		
		// With true, each call appends a settings entry whose link is "Settings", which
		// openChannel routes to openSettings.
		setTitle(R.string.app_name);
		if (show) {
			findViewById(R.id.ly_loading).setVisibility(View.GONE);		
			findViewById(R.id.gd_view).setVisibility(View.VISIBLE);
			findViewById(R.id.ly_toolbar).setVisibility(View.VISIBLE);

			GridView cView = findViewById(R.id.gd_view);
			channels.add(new ListItem(getString(R.string.mn_pref),
					"", "Settings", 0));
			cView.setAdapter(new ItemAdapter(this,
					R.layout.gr_elem, channels));
			
			cView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		           public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		               openChannel(position);
		           }

		       });
		} else {
			findViewById(R.id.ly_loading).setVisibility(View.VISIBLE);
			findViewById(R.id.gd_view).setVisibility(View.GONE);
			findViewById(R.id.ly_toolbar).setVisibility(View.GONE);
		}

	}

	private void openChannel(int position) {
		// The grid position indexes channels directly, because the adapter was built from the same
		// list.
		ListItem item = channels.get(position);
		if (item == null)return;
		String url = item.getLink();
		Logger.logDebug("opening web:"+url+""+position);
		// The share link opens ActChList, a link starting with "Settings" opens the settings
		// screen, and any other link opens in AWebCont.
		if(url.equalsIgnoreCase("http://channels.example/share")){
			Intent subAct = new Intent(this, ActChList.class);
			startActivity(subAct);
		}else if(url.startsWith("Settings")){
			openSettings();
		}else{
			try{
			Intent subAct = new Intent(this, AWebCont.class);
			subAct.putExtra("url", url);
			startActivity(subAct);
			}catch(Exception e){
			}
		}
	}
	/*** end master view methods ***/

	/* Services methods */
	private void fetchConfig() {
		// With no network, the error dialog is shown and no task starts, so the loading layout
		// stays visible.
		if (!isNetworkAvailable()) {
			showErrorDialog("No Iternet connect!");
			return;
		}
		new ConfigLoadTask().execute("");
	}
	public class ConfigLoadTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				String data = configData;				
				long currentTime = System.currentTimeMillis() / 1000;
				// A fetch is due when more than 14490 seconds have passed; with lastFetchTime 0
				// (never fetched), it always is.
				boolean need_to_fetch = currentTime - lastFetchTime > 14490;
				Logger.logFormat("LastFetchTimeConfig %s, need_to_fetch %s",lastFetchTime,need_to_fetch);
				// Cleared first, so only a successful fetch in this run makes savePrefs write.
				configChanged  = false;
				// fetch only if we not fetched it earlier
				if (data == null || data.isEmpty() || need_to_fetch) {
					String dataUrl = Config.getAppUrl();
					data = HttpHelper.fetchPlainText(dataUrl);
					Logger.logFormat("data [%s] from server", data);
					// Failure is recorded before data is replaced by the cached copy, so the
					// mirror is still tried when a saved config exists.
					boolean serverFailed = data == null || data.isEmpty();
					// fallback to saved data in case something wrong on server
					if (data == null || data.isEmpty()) {
						data = configData;
					}
					// fallback to backup server incase of errors, saved data or not
					if (serverFailed) {
						Logger.logFormat("fail reading from url [%s]", dataUrl);
						String backupUrl = Config.getMirrorUrl();
						Logger.logFormat("try reading from backup url [%s]",
								backupUrl);
						data = HttpHelper.fetchPlainText(backupUrl);
						Logger.logFormat("data [%s] from backup link", data);
					}

					// If the mirror also returned nothing, the cached config is kept and
					// lastFetchTime is not advanced, so the next launch tries again.
					if(data == null || data.isEmpty()){
						// reset to old configuration
						data = configData;
					}else{
						// mark as fetched ok
						lastFetchTime = currentTime;
						configChanged = true;
					}
				}

				// A limit of 2 splits on the first marker only; result[1] below needs the marker,
				// and without it the outer catch ends parsing after the channel list is built.
				String[] result = data.split("--------DATA", 2);

				String[] links = result[0].split("\n");

				channels.clear();
				int c = 0;
				for (int i = 0; i < links.length; i++) {
					try {
						// Splitting into at most three parts lets the third field contain '=':
						// "Name=img=page?a=b" gives "Name", "img", "page?a=b". Lines with fewer
						// parts are skipped and do not advance c.
						String[] res = links[i].split("=", 3);
						if (res.length == 3) {
							ListItem item = new ListItem(res[0].trim(), res[1].trim(),
									res[2].trim(), c);							
							c++;
							channels.add(item);
						}
					} catch (Exception e) {
						Logger.logException(e);
					}
				}				
				String[] dataLines = result[1].split("\n");
				for (int i = 0; i < dataLines.length; i++) {
					try{
						// Split on the first '=' only, so values may contain '='; a repeated key
						// overwrites the earlier value.
						String[] vals = dataLines[i].split("=", 2);
						if(vals.length == 2){
							configMap.put(vals[0].trim(),vals[1].trim());
						}
					}catch(Exception e){
					}
				}
				Config.setServerUrl(configMap
						.get("data_url"));
				Logger.logFormat("msms setted url %s", Config.getServerUrl());

				// parseBoolean is true only for "true" in any case, so a missing key keeps ads on;
				// when true, the four ad IDs are blanked and appId keeps its value.
				if(Boolean.parseBoolean(configMap.get("astop"))){
					splashAdId = "";
					appLovinId = "";
					admobIdPrimary = "";
					admobIdSecondary = "";						
				}else{
					splashAdId = configMap
							.get("adb_1");
					appLovinId = configMap
							.get("adb_2");
					admobIdPrimary = configMap
							.get("adf_1");
					admobIdSecondary = configMap
							.get("adf_2");	
					appId = configMap.get("app_id");						
				}
				Logger.logDebug(admobIdPrimary+" "+admobIdSecondary+"  "+splashAdId);
				configData = data;
				// A non-empty disable_splash value is parsed into showSplash; a missing or empty
				// value resets it to true.
				String disableSplash = configMap.get("disable_splash");
				Logger.logFormat("display splash ad %s", disableSplash);
				if(disableSplash != null && !disableSplash.isEmpty()){
					showSplash = Boolean.parseBoolean(disableSplash);					
				}else{
					showSplash = true;
				}


			} catch (Exception e) {
				Logger.logError(e);
			}

			// If parsing produced no channels, for example a failed fetch with no cache, two
			// fallback entries are added: the share link and a policy entry.
			if (channels.size() == 0) {
				channels.add(new ListItem("", "",
						"http://channels.example/share", 0));
				channels.add(new ListItem("Policy, DMCA", "", "", 0));
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread after doInBackground; result is always null here.
			onConfigLoaded(result);
		}

		protected void onConfigLoaded(String result) {
			showContent(true);
			savePrefs();
			loadInterstitials();
		}
	}

	/* end services method */
	@Override
	protected int getAdLayoutId() {
		return R.id.ad_layout_1;
	}
	@Override
	protected void onAdEvent(int actionId) {
	}
	@Override
	public void onClick(View view) {

	}

	@Override
	protected void refreshAds() {

	}

	boolean configChanged = false;
	
	/* code to handle settings screen */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){
		// Request code 15 is the settings screen; preferences are reloaded on return whatever the
		// result code.
		case 15:
			loadPrefs();
		}
	}



	
	private void openSettings() {
		Intent intent = new Intent(getApplicationContext(), ActSettings.class);
		startActivityForResult(intent, 15);
	}
}
