// Stand-in for the ad network's SDK, which no registry serves and which is not rebuilt here:
// it never has an ad to show. An interstitial that never loads, so b() (loaded?) stays false.
package com.facebook.ads;

import android.content.Context;

public class f implements b {

    public f(Context context, String placementId) {
    }

    public void a(a_2 listener) {
    }

    /** Loads nothing: no fill. */
    public void a() {
    }

    public boolean b() {
        return false;
    }

    public void c() {
    }
}
