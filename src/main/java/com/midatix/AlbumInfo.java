/*
 * A plain holder for one track's tag strings, set field by field.
 */
package com.midatix;

/**
 * A track's artist, album and year.
 */
final class AlbumInfo {
    String artist;
    String album;
    String year;
}
