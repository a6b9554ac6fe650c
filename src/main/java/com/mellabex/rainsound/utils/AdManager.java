/*
 * Wraps an ads SDK in a lazily created singleton that holds one interstitial ad and one native
 * banner ad. loadInterstitial must run before showInterstitial can display anything. Each
 * dismissal fires the stored callback and at once requests a fresh interstitial, so the
 * interstitial is reloaded in a loop. loadNativeBanner fetches a banner and, on success, inflates
 * it into the caller's RelativeLayout through populateNativeAd, hiding that layout on error. The
 * listener field links showInterstitial to the dismissal handler.
 */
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
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.mellabex.rainsound.R;

import java.util.ArrayList;
import java.util.List;

public class AdManager {

    /**
     * Invoked when the interstitial step is over: at once when no ad is ready, or after a shown ad
     * is dismissed.
     */
    public interface AdCallback {
        void onComplete();
    }

    private static AdManager instance;
    private InterstitialAd interstitialAd;
    private NativeBannerAd nativeBannerAd;
    /**
     * Written by showInterstitial and read in onInterstitialDismissed, so a later showInterstitial
     * call changes which caller the dismissal notifies.
     */
    private AdCallback listener;

    /**
     * Creates the shared object on the first call; later calls return that same object.
     */
    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * The listener is stored first so the callback set in loadInterstitial reports to the latest
     * caller. When isAdLoaded() is false, the caller continues at once.
     */
    public void showInterstitial(AdCallback listener) {
        this.listener = listener;
        if (interstitialAd != null && interstitialAd.isAdLoaded()) {
            interstitialAd.show();
        } else {
            if (listener != null) {
                listener.onComplete();
            }
        }
    }

    public void loadInterstitial(final Context context) {
        // Each call replaces the previous InterstitialAd, so showInterstitial only ever checks the
        // newest one; the placement id comes from the ads_fb_full string resource.
        interstitialAd = new InterstitialAd(context, context.getString(R.string.ads_fb_full));
        interstitialAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {
                super.onInterstitialDismissed(ad);
                if (listener != null) {
                    listener.onComplete();
                }
                // Requesting the next ad right after dismissal lets a later showInterstitial find
                // one already loaded; the captured context is reused for that request.
                loadInterstitial(context);
            }
        });
        interstitialAd.loadAd();
    }

    public void loadNativeBanner(final Context context, final RelativeLayout layout) {
        // Replacing the field makes callbacks from an older request fail the identity check in
        // onAdLoaded.
        nativeBannerAd = new NativeBannerAd(context, context.getString(R.string.ads_fb_banner_native));
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Hiding the container avoids leaving an empty slot when loading fails.
                layout.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                layout.setVisibility(View.VISIBLE);
                // Drops callbacks for any ad other than the one currently held, such as a request
                // started by an earlier loadNativeBanner call.
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return;
                }
                populateNativeAd(context, nativeBannerAd, layout);
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        nativeBannerAd.loadAd();
    }

    private void populateNativeAd(Context context, NativeBannerAd nativeAd, RelativeLayout layout) {
        // Detaches views from any earlier registration before new ones are registered at the end
        // of this method.
        nativeAd.unregisterView();
        // Create native UI using the ad metadata.
        LinearLayout adView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.native_banner_ad_layout, layout, false);
        // Inflating with attachToRoot false and then calling addView adds the banner as a new
        // child, so each call appends another one to layout.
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
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // there is no call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Register the title and CTA button with the ad.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);
        // Only the title and call-to-action button react to clicks; the icon view is passed in its
        // own argument.
        nativeAd.registerViewForInteraction(adView, nativeAdIcon, clickableViews);
    }
}
