package com.privator.med_abdelmutalib;

/**
 * How the screens play their tracks.
 */
public enum PlayerType {
    /**
     * The only value, so every screen uses this way of playing.
     */
    STREAM
}
