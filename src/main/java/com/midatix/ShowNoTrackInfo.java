/*
 * Runnable holding the activity; unlike ShowItemTrackInfo it opens no info dialog and only
 * reports, with the unable_to_get_track_info string.
 */
package com.midatix;

import android.widget.Toast;

final class ShowNoTrackInfo implements Runnable {

    ShowNoTrackInfo(final Audio321360 activity) {
        outer = activity;

    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Closes dialog 3 and shows a long toast.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio321360 outer;
}
