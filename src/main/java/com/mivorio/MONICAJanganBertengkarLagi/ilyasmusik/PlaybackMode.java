package com.mivorio.MONICAJanganBertengkarLagi.ilyasmusik;

/**
 * How podcast episodes reach the player.
 */
public enum PlaybackMode {
    // Played while they arrive over the network
    STREAM
}
