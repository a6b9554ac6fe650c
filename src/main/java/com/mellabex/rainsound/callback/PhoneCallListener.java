/*
 * Turns telephony call-state callbacks into one in-call or out-of-call signal for HomeActivity.
 * Ringing and off-hook both count as a call starting, and idle counts as a call ending. The inCall
 * flag drops repeated states, so the activity hears each change once; for example, ringing
 * followed by off-hook reports only one start.
 */
package com.mellabex.rainsound.callback;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.mellabex.rainsound.ui.activity.HomeActivity;

public class PhoneCallListener extends PhoneStateListener {

    /**
     * Starts false, so an idle state reported before any call reaches the activity as nothing.
     */
    private boolean inCall = false;
    private HomeActivity activity;

    public PhoneCallListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                handleCallEnded();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
            case TelephonyManager.CALL_STATE_RINGING:
                handleCallStarted();
                break;
        }
    }

    private void handleCallEnded() {
        if (inCall) {
            inCall = false;
            if (activity != null) {
                activity.onCallStateChanged(false);
            }
        }
    }

    private void handleCallStarted() {
        if (!inCall) {
            inCall = true;
            if (activity != null) {
                activity.onCallStateChanged(true);
            }
        }
    }
}
