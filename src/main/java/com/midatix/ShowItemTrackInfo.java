/*
 * Closes dialog 3 and fills the activity's track info fields from the item before
 * setTrackInfoLayout and showDialog(2), so both read this item's values and none left over from an
 * earlier track.
 */
package com.midatix;

/**
 * Shows the track info dialog with only the item's title and description, and clears every other
 * field.
 */
final class ShowItemTrackInfo implements Runnable {

    ShowItemTrackInfo(final Audio321360 activity, final AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;

    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.setSongInfo();
        outer.hideOnScreenControlsDelayed();
        outer.trackInfoTitle = audioItem.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = audioItem.description;
        outer.setTrackInfoLayout();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final Audio321360 outer;
    final AudioItem audioItem;
}
