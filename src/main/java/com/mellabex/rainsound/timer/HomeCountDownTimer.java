/*
 * Concrete countdown timer that hands every callback of its base class to one TimerListener:
 * ticks, starts, stops, and a natural finish through the overridden markFinished. getInstance
 * creates one static instance on first use. Once that instance exists, later listener and duration
 * arguments are ignored, and reset is what supplies new durations.
 */
package com.mellabex.rainsound.timer;

public class HomeCountDownTimer extends AbstractCountDownTimer {

    private static HomeCountDownTimer instance;
    TimerListener listener;

    public boolean autoRestart;

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void reset(long millisInFuture, long countDownInterval) {
        super.reset(millisInFuture, countDownInterval);
    }

    @Override
    public void start() {
        super.start();
    }

    public HomeCountDownTimer(TimerListener listener,long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    public static HomeCountDownTimer getInstance(TimerListener listener, long millisInFuture, long countDownInterval) {
        if (instance == null) {
            instance = new HomeCountDownTimer(listener, millisInFuture, countDownInterval);
        }
        return instance;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        listener.onTick(millisUntilFinished);
    }

    /**
     * The base class's inner timer calls markFinished from onFinish, so overriding it hooks the
     * natural end of the countdown. super runs first, so isRunning is already false when the
     * listener reacts.
     */
    @Override
    public void markFinished() {
        super.markFinished();
        listener.onFinished();
    }

    @Override
    public void onStarted() {
        listener.onStarted();
    }

    @Override
    public void onStopped() {
        listener.onStopped();
    }
}
