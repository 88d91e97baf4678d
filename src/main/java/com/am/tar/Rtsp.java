/*
 * Plays the stream named by the "path" extra in a VideoView with a custom MediaController. It
 * keeps the screen on, shows a buffering message until the player is prepared, and shows an error
 * message on player errors. The ad area's visibility follows the controls: it is shown while
 * controls are visible, while paused, buffering or after an error, and hidden when controls hide
 * once playback is ready. Touches toggle the controls, and Back hides them before leaving.
 * loadPrefs and savePrefs are empty, so the static ad IDs are not reloaded here.
 */
package com.am.tar;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.am.tar.util.Logger;

public class Rtsp extends AdBaseActivity {

	public static String PATH_EXTRA = "path";
	public static String TITLE_EXTRA = "title";
	private VideoView videoView;
	private MediaController mediaController;

	private boolean controlsReady = false;
	protected boolean paused = false;
	protected String videoPath = "";
	protected String videoTitle = "";
	
	protected void hideAds() {
		try{
		if (getAdLayoutId() > 0) {
			findViewById(R.id.ad_scrol).setVisibility(View.GONE);
		}
		}catch(Exception ee){}
	}

	protected void showAds() {
		try{
		if (getAdLayoutId() > 0) {			
			findViewById(R.id.ad_scrol).setVisibility(View.VISIBLE);
		}
		}catch(Exception e){}
	}
	
	@Override
	public void onClick(View view) {

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.rtsp_activity);		
		loadBannerAds();
		// Result code 25 is set up front, so the caller receives it however the screen closes.
		setResult(25);		

		try {			
			videoView = findViewById(R.id.vid_view);
			videoPath = getIntent().getExtras().getString(PATH_EXTRA);
			videoTitle = getIntent().getExtras().getString(TITLE_EXTRA);
			// An empty path returns before the source, controller and listeners are set up, so
			// controlsReady stays false.
			if(videoPath.isEmpty()){
				return;
			}
			Uri uri = Uri.parse(videoPath);
			videoView.setVideoURI(uri);
			mediaController = new RtspController(this);
			mediaController.setAnchorView(findViewById(R.id.ly_main_1));
			mediaController.setMediaPlayer(videoView);
			videoView.start();
			showBuffering();
			videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					showError();	
					return true;
				}
			});
			
			videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					onVideoPrepared();					
				}
			});
			// Returning false lets the VideoView go on handling the touch after the controls
			// toggle.
			videoView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					toggleControls();					
					return false;
				}
			});
		} catch (Exception e) {
			Logger.logException(e);
		}
		
	}

	void onVideoPrepared(){
		onPlaybackReady();		
		// onPlaybackReady has already set this through hideBuffering; it is set here as well.
		controlsReady = true;
	}

	@Override
	public void onResume() {
		super.onResume();		
		// When not playing, for example after onPause, the source is set again and started rather
		// than resumed.
		if (!videoView.isPlaying()) {
			Uri uri = Uri.parse(videoPath);
			videoView.setVideoURI(uri);
			videoView.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try{
			showAds();
			videoView.pause();
		}catch(Exception pe){}

	}
	
	void toggleControls(){
		// Touches are ignored until the player is prepared, so the controls cannot appear during
		// buffering.
		if(!controlsReady)return;
		if(mediaController.isShowing()){
			mediaController.hide();
		}else{
			mediaController.show();
		}
	}

	protected void showBuffering(){
		findViewById(R.id.ly_msg).setVisibility(View.VISIBLE);
		ProgressBar pbar = findViewById(R.id.prgs_buffer);
		pbar.setVisibility(View.VISIBLE);
		pbar.setIndeterminate(true);
		((TextView) findViewById(R.id.txt_msg))
				.setText(R.string.buffer);
		showAds();
	}
	protected void hideBuffering() {
		Logger.logWarning("hide process");
		controlsReady = true;
		findViewById(R.id.prgs_buffer).setVisibility(View.GONE);
		findViewById(R.id.ly_msg).setVisibility(View.GONE);
		
		try{
		mediaController.show();
		}catch(Exception e){}
	}
	protected void showError(){	
		showAds();
		findViewById(R.id.ly_msg).setVisibility(View.VISIBLE);
		findViewById(R.id.prgs_buffer).setVisibility(View.GONE);
		((TextView) findViewById(R.id.txt_msg)).setText(R.string.error_ch);
		
		try{
			videoView.setVisibility(View.INVISIBLE);
		}catch(Exception e){}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press counts; if the controls are visible, Back only hides them and
		// the base handler is skipped, so the activity stays open.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// back key closes the visible controls first
			if(mediaController.isShowing()){
				mediaController.hide();
				return false;
			}
			return super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}

	class RtspController extends MediaController {

		public RtspController(Context context) {
			// false creates the controller without fast-forward and rewind buttons.
			super(context, false);
		}

		@Override
		public void show() {
			// Showing the controls always shows the ad area as well.
			showAds();
			try{
			super.show();
			}catch(Exception e){}
		}

		@Override
		public void hide() {
			// Before playback is ready, hiding the controls leaves the ad area visible.
			if(controlsReady){
				hideAds();
			}
			super.hide();
		}

	}

	public void onPlaybackReady(){
		hideBuffering();
	}
	
	@Override
	protected void onAdEvent(int actionId) {
		
	}

	@Override
	protected void refreshAds() {
		
	}

	@Override
	protected void loadPrefs() {
		
	}

	@Override
	protected void savePrefs() {
		
	}

	@Override
	protected int getAdLayoutId() {
		// A positive ID lets hideAds, showAds and loadBannerAds act on this layout.
		return R.id.all_ads_layout;
	}

}
