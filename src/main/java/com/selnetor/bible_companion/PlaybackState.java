/*
 * Two playback states, playing or paused, as enum values.
 */
package com.selnetor.bible_companion;

public enum PlaybackState {
    PLAYING,
    PAUSED
}
