/*
 * Shows the preference screen from prf_settings; ActMain opens it with request code 15.
 */
package com.am.tar;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class ActSettings extends PreferenceActivity{

	@Override
	public void onCreate(Bundle savedInstanceState) {        
	super.onCreate(savedInstanceState);         
	addPreferencesFromResource(R.xml.prf_settings);
	}
}
