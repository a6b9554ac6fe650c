package com.mellabex.rainsound.callback;

public interface IPlaybackListener {

        /**
         * Kinds of playback change passed to onPlaybackEvent.
         */
        enum playActivity{

             /** signals that playback has been paused */
        PAUSE,

        /** signals that playback has been started */
        START,

        /** signals that playback has been started with a delay */
        STARTDELAYED,

        /** signals that playback has been stopped */
        STOP,

        /** signals that playback has been resumed */
        RESUME,

        /** signals that the playback volume has been changed */
        VOLUME
    }

    /**
     * Called once per playback change with its kind, the channel's resource id and the delay in ms.
     */
    void onPlaybackEvent(playActivity event, int resourceId, int delayMs);



}
