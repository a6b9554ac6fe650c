// Stand-in for the ad network's SDK, which no registry serves and which is not rebuilt here:
// it never has an ad to show. A native banner whose load i() always ends in the listener's error callback.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

public class l implements b {

    private k listener;

    public l(Context context, String placementId) {
    }

    public void a(k listener) {
        this.listener = listener;
    }

    public void i() {
        if (listener != null) {
            listener.a(this, new c());
        }
    }

    public void u() {
    }

    public String m() {
        return null;
    }

    public String n() {
        return null;
    }

    public String o() {
        return null;
    }

    public String p() {
        return null;
    }

    public boolean k() {
        return false;
    }

    public void a(View adView, AdIconView icon, List<View> clickableViews) {
    }
}
