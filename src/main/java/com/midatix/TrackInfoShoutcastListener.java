package com.midatix;

/**
 * Passes the result of one item's shoutcast lookup back to the activity.
 */
final class TrackInfoShoutcastListener implements ShoutcastInfoTask.ResultListener {

    TrackInfoShoutcastListener(final Audio321360 activity, final AudioItem audioItem) {
        outer = activity;
        this.audioItem = audioItem;

    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(audioItem, shoutcastInfo);
    }

    @Override
    public final void onMessage(final String message, final int code) {
        // Only codes -3 and -1 keep the message as lastBadHtml. All other codes are dropped.
        switch (code) {
            default:
                return;

            case -3:
            case -1:
                break;
        }
        outer.lastBadHtml = message;
    }

    final Audio321360 outer;
    final AudioItem audioItem;
}
