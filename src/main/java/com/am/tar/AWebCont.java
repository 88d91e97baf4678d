/*
 * Loads the address passed in the intent's "url" extra into a WebView with JavaScript on, and
 * animates the window title and progress while the page loads; the ad hooks required by the base
 * activity do nothing here.
 */
package com.am.tar;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class AWebCont extends AdBaseActivity {
	
	private String url = "";
	private WebView webView;
	String pageTitle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.a_web);
		url = getIntent().getExtras().getString("url");
		webView = findViewById(R.id.web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		pageTitle = "Loading";
		webView.setWebChromeClient(new WebChromeClient(){

			@Override
			public void onProgressChanged(WebView view, int progress){
				// The title resets to "Loading" on each multiple of 10 and gains one dot on every
				// other progress callback, so the dots grow between resets.
				if(progress % 10 == 0)
					pageTitle = "Loading";
				else
					pageTitle += ".";
				setTitle(pageTitle);
				// Activity progress runs from 0 to 10000, so the WebView's 0–100 value is scaled
				// by 100.
				setProgress(progress * 100);
				if (progress == 100){
					setTitle("Arabic TV");
				}
				
			}
		});
		webView.loadUrl(url);
	}

	@Override
	protected void onAdEvent(int actionId) {
		// not needed
	}

	@Override
	protected void refreshAds() {
		//not needed
	}

	@Override
	protected void savePrefs() {
		// not needed
		
	}

	@Override
	protected int getAdLayoutId() {
		return R.id.ad_layout_1;
	}

	@Override
	public void onClick(View view) {
		
	}
}
