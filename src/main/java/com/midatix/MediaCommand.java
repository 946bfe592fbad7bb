/*
 * Holds only the Type enum; the private constructor prevents instances.
 */
package com.midatix;

/**
 * Commands a player may or may not support; a live stream can't seek.
 */
final class MediaCommand {
    enum Type {
        SEEK_TO
    }

    private MediaCommand() {
    }
}
