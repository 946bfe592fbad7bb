/*
 * Binds the activity and one item so a shoutcast lookup's answer reaches them: a status goes to
 * showTrackInfo with that item, and the message for an unusable page is kept on the activity.
 */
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
        // The info may be ShoutcastInfo.empty(), which showTrackInfo receives like any other.
        outer.showTrackInfo(audioItem, shoutcastInfo);
    }

    @Override
    public final void onMessage(final String message, final int code) {
        // Only CODE_NO_STATUS and CODE_HTML_PAGE keep the message as lastBadHtml. All other codes
        // are dropped.
        switch (code) {
            default:
                return;

            case ShoutcastInfoTask.CODE_NO_STATUS:
            case ShoutcastInfoTask.CODE_HTML_PAGE:
                break;
        }
        outer.lastBadHtml = message;
    }

    final Audio321360 outer;
    final AudioItem audioItem;
}
