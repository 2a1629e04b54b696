/*
 * Runs when track info cannot be fetched. It closes dialog 3 on the outer context and shows a long
 * toast with the unable-to-get-track-info message.
 */
package com.prinovan.manathiluruthivendum;

import android.widget.Toast;

final class Audioplayer1618927698A413ddc5d8ShowTrackInfoErrorTask implements Runnable {
    final Audioplayer_1618927698_a413ddc5d8 outer;

    Audioplayer1618927698A413ddc5d8ShowTrackInfoErrorTask(Audioplayer_1618927698_a413ddc5d8 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
