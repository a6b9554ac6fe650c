package com.mellabex.rainsound.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.a_2;
import com.facebook.ads.b;
import com.facebook.ads.c;
import com.facebook.ads.f;
import com.facebook.ads.k;
import com.facebook.ads.l;
import com.mellabex.rainsound.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton holding one interstitial and one native banner, plus the listener of the
 * latest showInterstitial call.
 */
public class AdManager {

    public interface AdCallback {
        void onComplete();
    }

    private static AdManager instance;
    private f interstitialAd;
    private l nativeBannerAd;
    private AdCallback listener;

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * The listener is stored first so the callback set in loadInterstitial reports to the latest
     * caller. When b() is false, the caller continues at once.
     */
    public void showInterstitial(AdCallback listener) {
        this.listener = listener;
        if (interstitialAd != null && interstitialAd.b()) {
            interstitialAd.c();
        } else {
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    public void loadInterstitial(final Context context) {
        // Each call replaces the previous interstitial object, and the callback below reloads
        // through here again.
        interstitialAd = new f(context, context.getString(R.string.ads_fb_full));
        interstitialAd.a(new a_2() {
            @Override
            public void d(b ad) {
                super.d(ad);
                // The stored listener completes first, then a new interstitial starts loading for
                // the next showInterstitial.
                if (listener != null) {
                    listener.onComplete();
                }
                loadInterstitial(context);
            }
        });
        interstitialAd.a();
    }

    public void loadNativeBanner(final Context context, final RelativeLayout layout) {
        nativeBannerAd = new l(context, context.getString(R.string.ads_fb_banner_native));
        nativeBannerAd.a(new k() {
            @Override
            public void a(b ad, c adError) {
                // The container is hidden on error so the layout keeps no empty slot.
                layout.setVisibility(View.GONE);
            }

            @Override
            public void a(b ad) {
                layout.setVisibility(View.VISIBLE);
                // A later loadNativeBanner replaces nativeBannerAd, so callbacks from the older ad
                // stop here. The layout is already visible at this point.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return;
                }
                populateNativeAd(context, nativeBannerAd, layout);
            }

            @Override
            public void b(b ad) {
            }

            @Override
            public void c(b ad) {
            }

            @Override
            public void e(b ad) {
            }
        });
        nativeBannerAd.i();
    }

    private void populateNativeAd(Context context, l nativeAd, RelativeLayout layout) {
        nativeAd.u();
        // Create native UI using the ad metadata.
        LinearLayout adView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.native_banner_ad_layout, layout, false);
        // A new adView is appended on every populate, so loading again into the same layout adds
        // another view.
        layout.addView(adView);

        // Add the AdChoices icon
        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd, true);
        adChoicesContainer.addView(adChoicesView, 0);

        // Create native UI using the ad metadata.
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdCallToAction.setText(nativeAd.n());
        nativeAdCallToAction.setVisibility(nativeAd.k() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeAd.m());
        nativeAdSocialContext.setText(nativeAd.o());
        sponsoredLabel.setText(nativeAd.p());

        // Register the title and CTA button with the ad.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        nativeAd.a(adView, nativeAdIcon, clickableViews);
    }
}
