// Stand-in for the AdMob SDK's banner view: a plain empty View that a layout can hold. No ad is ever loaded or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // no ad is ever shown, so the banner takes no room
        setVisibility(GONE);
    }

    /**
     * These are empty, whereas the SDK's banner resumes, pauses or releases its ad.
     */
    public void resume() { }

    public void pause() { }

    public void destroy() { }

    public void loadAd(AdRequest request) { }
}
