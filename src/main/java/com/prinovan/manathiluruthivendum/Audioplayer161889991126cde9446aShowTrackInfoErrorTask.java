/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.prinovan.manathiluruthivendum;

import android.widget.Toast;

final class Audioplayer161889991126cde9446aShowTrackInfoErrorTask implements Runnable {
    final Audioplayer_1618899911_26cde9446a activity;

    Audioplayer161889991126cde9446aShowTrackInfoErrorTask(Audioplayer_1618899911_26cde9446a activity) {
        this.activity = activity;
    }

	@Override
    public final void run() { 
        this.activity.removeDialog(3);
        // The message comes from a string resource, so it follows the device language.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
