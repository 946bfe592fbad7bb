/*
 * Binds the activity and one item for an album lookup. The answer is merged with the item's own
 * title and description in the activity's track info fields, and the shoutcast field is always
 * cleared because this path carries only album details.
 */
package com.midatix;

/**
 * When track info arrives, dialog 3 is replaced by dialog 2 showing this item's details.
 */
final class TrackInfoAlbumCallback implements TrackInfoCallback {

    TrackInfoAlbumCallback(final Audio321360 activity, final AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;

    }

    @Override
    public final void onTrackInfo(final AlbumInfo albumInfo) {
        outer.removeDialog(3);
        outer.setSongInfo();
        outer.trackInfoTitle = audioItem.title;

        // A null result clears artist, album and year so values from an earlier track are not
        // shown.
        if (albumInfo != null) {
            // The three values are copied as given, so a null field in albumInfo is passed on as
            // null.
            outer.trackInfoArtist = albumInfo.artist;
            outer.trackInfoAlbum = albumInfo.album;
            outer.trackInfoYear = albumInfo.year;

        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        // All fields are assigned before the layout is set and dialog 2 is shown, so both see this
        // track's values.
        outer.setTrackInfoLayout();
        outer.showingTrackInfo = true;
        // Unlike ShowItemTrackInfo, the delayed hide of the controls is asked for only after every
        // field is set.
        outer.hideOnScreenControlsDelayed();
        outer.showDialog(2);
    }

    final Audio321360 outer;
    final AudioItem audioItem;
}
