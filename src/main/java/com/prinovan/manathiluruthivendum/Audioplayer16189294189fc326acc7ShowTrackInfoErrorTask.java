/*
 * Runnable that closes dialog 3 and shows a long Toast with the unable_to_get_track_info string;
 * it needs a thread with a Looper, normally the UI thread.
 */
package com.prinovan.manathiluruthivendum;

import android.widget.Toast;

final class Audioplayer16189294189fc326acc7ShowTrackInfoErrorTask implements Runnable {
    final Audioplayer_1618929418_9fc326acc7 outer;

    Audioplayer16189294189fc326acc7ShowTrackInfoErrorTask(final Audioplayer_1618929418_9fc326acc7 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
