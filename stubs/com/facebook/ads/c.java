// Stand-in for the ad network's SDK, which no registry serves and which is not rebuilt here:
// it never has an ad to show. The error a failed load reports.
package com.facebook.ads;

public class c {
}
