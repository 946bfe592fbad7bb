/*
 * Implemented by TrackInfoAlbumCallback, which writes the details into the activity and shows
 * them.
 */
package com.midatix;

/**
 * Receives the album details found for a track; albumInfo is null when none were found.
 */
interface TrackInfoCallback {
    void onTrackInfo(AlbumInfo albumInfo);
}
