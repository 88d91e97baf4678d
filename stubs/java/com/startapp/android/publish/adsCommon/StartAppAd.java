// Stand-in for the StartApp SDK's ad: nothing is ever loaded or shown.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppAd {

    public StartAppAd(Context context) { }

    public static void disableSplash() { }

    public void loadAd() { }

    public void showAd() { }

    public void onResume() { }

    public void onPause() { }
}
