/*
 * With a single constant, there is no other playing mode to choose.
 */
package com.midatix;

/**
 * How a track is played; STREAM plays it from its source.
 */
enum PlayerType {
    STREAM
}
