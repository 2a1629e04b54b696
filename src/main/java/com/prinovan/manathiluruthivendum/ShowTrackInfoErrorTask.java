/*
 * When run, closes dialog 3 on the player, then shows a long toast saying track info could not be
 * obtained.
 */
package com.prinovan.manathiluruthivendum;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
    
    final Audioplayer_1618813541_db1b9426af audioPlayer;
    
    ShowTrackInfoErrorTask(Audioplayer_1618813541_db1b9426af audioPlayer){
        this.audioPlayer = audioPlayer;
    }
    
    @Override
    public final void run(){
        this.audioPlayer.removeDialog(3);
        // The player object also serves as the toast's Context.
        Toast.makeText(this.audioPlayer, 
                       R.string.unable_to_get_track_info, 
                       Toast.LENGTH_LONG).show();
    }
}
