/*
 * Sets up process-wide state when the app process starts. It publishes itself through a static
 * instance and starts interstitial loading. It then creates the home countdown ticker with its
 * listener, fills the shared EffectRepository from raw XML and reads the audio-player setting.
 */
package com.mellabex.rainsound;

import android.app.Activity;
import android.app.Application;

import com.mellabex.rainsound.data.EffectRepository;
import com.mellabex.rainsound.timer.HomeCountDownTimer;
import com.mellabex.rainsound.timer.HomeTimerListener;
import com.mellabex.rainsound.utils.AdManager;
import com.mellabex.rainsound.utils.Utils;

public class MyApplication extends Application {

    public static enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }


    private static MyApplication instance = null;

    /**
     * Returns null until onCreate has run, because the instance is only assigned there, after the
     * interstitial load has been started.
     */
    public static MyApplication getInstance() {
        return instance;
    }

    public boolean useAudioPlayer = false;

    public HomeCountDownTimer ticker = null;

    public HomeTimerListener clock;

    private Activity currentActivity = null;

    public EffectRepository effectRepository = null;

    public static boolean appReady;

    @Override
    public void onCreate() {
        super.onCreate();
        AdManager.getInstance().loadInterstitial(this);
        instance = this;

        clock = new HomeTimerListener(MyApplication.this);
        // The ticker is built around clock, so the listener has to exist first; the arguments 0
        // and 1000 are passed through unchanged.
        ticker = HomeCountDownTimer.getInstance(clock, 0, 1000);

        //Loading from raw xml file
        effectRepository = EffectRepository.getInstance();
        // Parsing of both XML resources happens synchronously here, so effect and session data are
        // ready before any activity reads them.
        effectRepository.loadAll(this);

        loadSettings();
    }

    private void loadSettings() {
        int[] settings = Utils.loadIntArray("settings");
        // Only the first stored value is read: 1 turns the audio player on and anything else leaves
        // it off.
        // When nothing is stored, the default false is kept.
        if (settings != null) useAudioPlayer = settings[0] == 1;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity obj) {
        this.currentActivity = obj;
    }

}
