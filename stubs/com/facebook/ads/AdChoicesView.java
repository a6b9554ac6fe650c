// Stand-in for the ad network's SDK, which no registry serves and which is not rebuilt here:
// it never has an ad to show. The AdChoices mark: a plain View.
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {

    public AdChoicesView(Context context, l ad, boolean expandable) {
        super(context);
    }
}
