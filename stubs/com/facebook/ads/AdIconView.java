// Stand-in for the ad network's SDK, which no registry serves and which is not rebuilt here:
// it never has an ad to show. The ad's icon: a plain View.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdIconView extends View {

    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
