// Stand-in for the ad network's SDK, which no registry serves and which is not rebuilt here:
// it never has an ad to show. An ad.
package com.facebook.ads;

public interface b {
}
