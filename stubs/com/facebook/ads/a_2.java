// Stand-in for the ad network's SDK, which no registry serves and which is not rebuilt here:
// it never has an ad to show. Interstitial callbacks; d is the ad's dismissal.
package com.facebook.ads;

public class a_2 {

    public void d(b ad) {
    }
}
