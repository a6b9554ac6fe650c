package com.mellabex.rainsound.timer;

import android.os.CountDownTimer;

/**
 * Schedule a countdown until a time in the future, with
 * regular notifications on intervals along the way.
 * <p/>
 * Wraps a {@link CountDownTimer} that can be stopped and restarted with new
 * values, and keeps track of whether the countdown is running.
 */
abstract class AbstractCountDownTimer {
    // lets the timer know whether the timer is running or not
    public boolean isRunning = false;

    /**
     * @param millisInFuture    The number of millis in the future from the call
     *                          to {@link #start()} until the countdown is done.
     * @param countDownInterval The interval along the way to receive
     *                          {@link #onTick(long)} callbacks.
     */
    public AbstractCountDownTimer(long millisInFuture, long countDownInterval) {
        // The timer is built here but not started; nothing ticks until start() or reset() runs.
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
        timer = new TickCountDown(mMillisInFuture, mCountdownInterval);
    }

    /**
     * The countdown starts before the flag is set, so onStarted already sees isRunning as true.
     */
    public synchronized void start() {
        timer.start();
        isRunning = true;
        onStarted();
    }

    public synchronized void stop() {
        timer.cancel();
        isRunning = false;
        onStopped();
    }

    /**
     * Clears the flag only; unlike stop(), it fires no onStopped callback.
     */
    public void markFinished() {
        isRunning = false;
    }

    /**
     * A CountDownTimer keeps its duration for life, so new values need a new instance. The old
     * timer's onStopped fires before the new one's onStarted.
     */
    public synchronized void reset(long millisInFuture, long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
        if (timer != null) {
            stop();
        }
        // create new timer
        timer = new TickCountDown(mMillisInFuture, mCountdownInterval);
        start();
    }

    /**
     * Callback fired on regular interval.
     *
     * @param millisUntilFinished The amount of time until finished.
     */
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the timer was started.
     */
    public abstract void onStarted();

    /**
     * Callback fired when the timer was stopped.
     */
    public abstract void onStopped();

    private long mMillisInFuture;
    private long mCountdownInterval;
    private TickCountDown timer;

    /**
     * Forwards ticks to the outer onTick; on a natural finish it only clears the running flag.
     */
    private class TickCountDown extends CountDownTimer {

        public TickCountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            markFinished();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            AbstractCountDownTimer.this.onTick(millisUntilFinished);
        }

    }

}
