// Stand-in for the AdMob SDK's ad listener: the stand-in ads never call it.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** ad loaded */
    public void a() { }

    /** ad closed */
    public void b() { }
}
