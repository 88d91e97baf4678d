/*
 * Base activity for the app's screens. It keeps ad IDs in static fields shared by all subclasses
 * and fills them from default preferences in onCreate. initAds loads a StartApp ad, initialises
 * AppLovin, loads AdMob interstitials, then banners. showNextInterstitial rotates among the
 * networks using a static counter. Subclasses supply savePrefs (also run from onDestroy), the ad
 * layout ID and the event hooks. Helpers show toasts, error, confirm and progress dialogs, and
 * check connectivity.
 */
package com.am.tar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.am.tar.util.Logger;

public abstract class AdBaseActivity extends Activity implements View.OnClickListener {
	/**
	 * Static, so IDs set by one activity, such as ActMain from its config, are seen by every
	 * other.
	 */
	public static String splashAdId = "";
	public static String appLovinId = "";
	public static String admobIdPrimary = "";
	public static String admobIdSecondary = "";

	public static String appId = "";
	
	/**
	 * Static, so the rotation continues across activities; showNextInterstitial advances it once
	 * per call.
	 */
	protected static int adCounter = 0;

	protected StartAppAd startAppAd = new StartAppAd(this);
	protected InterstitialAd primaryInterstitial;
	protected InterstitialAd secondaryInterstitial;	
	private boolean adsHidden = false;

	AdView topAdView = null;
	AdView bottomAdView = null;

	protected boolean interstitialReady = false;
	protected boolean adPaused = false;

	protected void onDestroy(){
		// Preferences are saved before banners are destroyed and the activity is torn down.
		savePrefs();
		destroyBanners();
		super.onDestroy();		
	}

	public void onResume() {
		super.onResume();
		// Banner views stay null until loadBannerAds finds them.
		if (topAdView != null) topAdView.resume();
		if (bottomAdView != null) bottomAdView.resume();
		try {
			startAppAd.onResume();
		} catch (Exception e) {
		}
	}

	public void onPause() {
		if (topAdView != null) topAdView.pause();
		if (bottomAdView != null) bottomAdView.pause();
		super.onPause();
		try {
			startAppAd.onPause();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadPrefs();
	}

	/** ************ Banners methods ************************ */
	protected void loadBannerAds() {
		try {
			// Banners load only when the subclass gives a positive layout ID and a primary AdMob
			// ID is set; any exception, such as a missing view or a null ID, is swallowed and the
			// screen runs without banners.
			if (getAdLayoutId() > 0 && !admobIdPrimary.equals("")) {
				topAdView = findViewById(R.id.ad_view1);
				topAdView.loadAd(new AdRequest.Builder().build());
				bottomAdView = findViewById(R.id.ad_view2);
				bottomAdView.loadAd(new AdRequest.Builder().build());

			}
		} catch (Exception e) {
		}
	}
	protected void destroyBanners(){
		try {
			if(topAdView != null){
			topAdView.destroy();
			}
			if(bottomAdView != null){
				bottomAdView.destroy();
			}
		}catch (Exception e) {
		}
	}
	/**
	 * Show simple informative message
	 * 
	 * @param plainMessage
	 */
	protected void showToast(String plainMessage) {
		int duration = Toast.LENGTH_SHORT;
		Toast toast = Toast.makeText(this, plainMessage, duration);
		toast.show();
	}

	/**
	 * Make simple error message dialog
	 * 
	 * @param msg
	 */
	protected void showErrorDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error);
		builder.setMessage(msg).setCancelable(true)
				.setPositiveButton(android.R.string.yes, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Yes calls onAdEvent(actionId); Cancel calls onAdResult(actionId), which does nothing unless
	 * overridden.
	 */
	protected void showConfirmDialog(String message, final int actionId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name);
		builder.setMessage(message)
				.setCancelable(true)
				.setPositiveButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								onAdEvent(actionId);
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								onAdResult(actionId);
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void loadPrefs() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Stored values win, and the current static values serve as defaults, so with no stored
		// value a field keeps what it already holds.
		splashAdId = prefs.getString("adb_1", splashAdId);
		appLovinId = prefs.getString("adb_2", appLovinId);
		admobIdPrimary = prefs.getString("adf_1", admobIdPrimary);
		admobIdSecondary = prefs.getString("adf_2", admobIdSecondary);
		// When app_id is not stored, appId takes the secondary AdMob ID's current value.
		appId = prefs.getString("app_id", admobIdSecondary);
	}

	protected abstract void savePrefs();

	protected void setAdsHidden(boolean adsHidden) {
		this.adsHidden = adsHidden;
	}

	protected abstract int getAdLayoutId();

	protected abstract void refreshAds();

	protected abstract void onAdEvent(int actionId);

	/**
	 * called when user clicked No to show ads or not in confirm dialog
	 * 
	 * @param actionId
	 */
	protected void onAdResult(int actionId) {

	}

	/**
	 * The dialog is indeterminate, cannot be cancelled and is shown at once, so the caller must
	 * dismiss the returned instance.
	 */
	public static ProgressDialog showProgressDialog(Context mContext,
			CharSequence title, CharSequence message) {
		ProgressDialog pdialog = new ProgressDialog(mContext);
		pdialog.setTitle(title);
		pdialog.setMessage(message);
		pdialog.setIndeterminate(true);
		pdialog.setCancelable(false);
		pdialog.show();

		return pdialog;
	}

	protected boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, getActiveNetworkInfo gives null and the method returns false.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null) {
			return info.isConnected();
		} else {
			return false;
		}

	}

	protected void initAds() {
		// Each SDK step has its own try, so one failing does not stop the others; banners load
		// last.
		try {
			startAppAd.loadAd();
		} catch (Exception e) {
		}
		try {
			AppLovinSdk.initializeSdk(this);
			this.loadInterstitials();
		} catch (Exception e) {
		}
		this.loadBannerAds();
	}

	protected void showInterstitial(final InterstitialAd interstitial) {
		// The gate checks splashAdId, not the interstitial's own ID; an AdMob ad is shown only if
		// it has finished loading, otherwise nothing appears.
		if (splashAdId.isEmpty())
			return;
		Logger.logDebug("show admob ads");
		try {			
			if(interstitial.isLoaded()){
				interstitial.show();
			}
		} catch (Exception e) {
		}
	}

	protected void showNextInterstitial() {
		try {
			// Counter 0 uses case 0, 1 AppLovin, 2 StartApp, 3 the secondary slot; 4 matches no
			// case and shows nothing; 5 starts over at case 0.
			int adm = (adCounter % 5);
			Logger.logDebug("ad count: " + adCounter + "  mod =" + adm);

			switch (adm) {
			case 0:
				if (!splashAdId.isEmpty()) {
					this.showInterstitial(primaryInterstitial);
				} else {
					startAppAd.showAd();
					startAppAd.loadAd();
				}
				break;
			case 1:
				if (AppLovinInterstitialAd.isAdReadyToDisplay(this)) {
					AppLovinInterstitialAd.show(this);
				}
				break;
			case 2:
				startAppAd.showAd();
				startAppAd.loadAd();
				break;
			case 3:
				if (!splashAdId.isEmpty()) {
					this.showInterstitial(secondaryInterstitial);
				} else {
					if (AppLovinInterstitialAd.isAdReadyToDisplay(this)) {
						AppLovinInterstitialAd.show(this);
					}
				}
				break;

			}
		} catch (Exception e) {
			Logger.logDebug("exception in full ");
		}
		// The counter advances even when showing threw, so the rotation always moves on.
		adCounter++;
	}

	protected void loadInterstitials() {
		try {
			// Without a primary AdMob ID, no AdMob units are created and the next ad in the
			// rotation is shown right away.
			if (admobIdPrimary.isEmpty()) {
				showNextInterstitial();
			} else {
				Logger.logDebug("can display adds");
				MobileAds.initialize(this, appId);
				primaryInterstitial = new InterstitialAd(this);
				primaryInterstitial.setAdUnitId(admobIdPrimary);
				primaryInterstitial.loadAd(new AdRequest.Builder().build());

				secondaryInterstitial = new InterstitialAd(this);
				secondaryInterstitial.setAdUnitId(admobIdSecondary);
				secondaryInterstitial.loadAd(new AdRequest.Builder().build());

				// Each unit reloads after it is closed, so the next show in the rotation can find
				// a loaded ad.
				primaryInterstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
					}

					@Override
					public void onAdClosed() {
						primaryInterstitial.loadAd(new AdRequest.Builder().build());
					}
				});
				secondaryInterstitial.setAdListener(new AdListener() {
					@Override
					public void onAdLoaded() {
					}

					@Override
					public void onAdClosed() {
						secondaryInterstitial.loadAd(new AdRequest.Builder().build());
					}
				});
			}
		} catch (Exception e) {
		}
	}



}
