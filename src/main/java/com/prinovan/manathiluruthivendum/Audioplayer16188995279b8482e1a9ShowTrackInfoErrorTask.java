/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched; the owner serves as the Toast's Context.
 */
package com.prinovan.manathiluruthivendum;

import android.widget.Toast;

final class Audioplayer16188995279b8482e1a9ShowTrackInfoErrorTask
  implements Runnable
{
  final Audioplayer_1618899527_9b8482e1a9 owner;

  Audioplayer16188995279b8482e1a9ShowTrackInfoErrorTask(Audioplayer_1618899527_9b8482e1a9 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
