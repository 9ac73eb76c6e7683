/*
 * Receives the current playback speed and audio rate after a setting changes.
 */
package com.kk.xx.player;

interface PlaybackParamsListener {
    void onParamsChanged(float speed, float audioRate);
}
