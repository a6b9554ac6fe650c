/*
 * Callbacks a countdown timer reports to: the remaining milliseconds on each tick, a start, a stop
 * and a natural finish.
 */
package com.mellabex.rainsound.timer;

public interface TimerListener {

    public abstract void onTick(long millisUntilFinished);

    public abstract void onStarted();

    public abstract void onStopped();

    public abstract void onFinished();
}
