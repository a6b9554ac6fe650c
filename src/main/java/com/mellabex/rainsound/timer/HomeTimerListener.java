/*
 * Routes timer callbacks to the HomeActivity that the application object reports as current.
 * Callbacks are dropped when no activity or some other activity is current. Ticks update the timer
 * text, start and finish notify the activity, and a stop resets the text.
 */
package com.mellabex.rainsound.timer;

import android.app.Activity;

import com.mellabex.rainsound.MyApplication;
import com.mellabex.rainsound.ui.activity.HomeActivity;

public class HomeTimerListener implements TimerListener {

    protected MyApplication app;

    public HomeTimerListener(MyApplication app) {
        this.app = app;
    }

    /**
     * Returns null both when no activity is current and when the current one is not a
     * HomeActivity, so each callback needs only a single null check before touching the screen.
     */
    private HomeActivity findHomeActivity() {
        Activity activity = app.getCurrentActivity();
        if (activity == null) {
            return null;
        }
        if (activity instanceof HomeActivity) {
            return (HomeActivity) activity;
        }
        return null;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        HomeActivity home = findHomeActivity();
        if (home != null) {
            home.updateTimerText(millisUntilFinished);
        }
    }

    @Override
    public void onFinished() {
        HomeActivity home = findHomeActivity();
        if (home != null) {
            home.onTimerFinished();
        }
    }

    @Override
    public void onStarted() {
        HomeActivity home = findHomeActivity();
        if (home != null) {
            home.onTimerStarted();
        }
    }

    @Override
    public void onStopped() {
        HomeActivity home = findHomeActivity();
        if (home != null) {
            home.resetTimerText();
        }
    }

}
