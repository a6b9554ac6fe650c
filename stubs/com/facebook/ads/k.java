// Stand-in for the ad network's SDK, which no registry serves and which is not rebuilt here:
// it never has an ad to show. Native ad callbacks: a(ad, error) when loading fails, a(ad) when it is loaded.
package com.facebook.ads;

public interface k {

    void a(b ad, c error);

    void a(b ad);

    void b(b ad);

    void c(b ad);

    void e(b ad);
}
