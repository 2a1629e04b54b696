/*
 * Fills the player's track info from the item alone and shows dialog 2 without waiting for any
 * download. Artist, album, genre and comment are left empty. Unlike the metadata callback, it
 * removes the track info dialog before setting the fields rather than after.
 */
package com.prinovan.manathiluruthivendum;

final class ShowMetadataDialogTask implements Runnable {
    
    final AudioItem item;
    final Audioplayer_1618813541_db1b9426af audioPlayer;
    
    ShowMetadataDialogTask(Audioplayer_1618813541_db1b9426af audioPlayer,
                           AudioItem item){
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
    
    @Override
    public final void run(){
        audioPlayer.removeDialog(3);
        Audioplayer_1618813541_db1b9426af.forgetTrackInfoRequest(this.audioPlayer);
        Audioplayer_1618813541_db1b9426af.removeTrackInfoDialog(this.audioPlayer);
        this.audioPlayer.trackInfoTitle = this.item.title;
        this.audioPlayer.trackInfoArtist = "";
        this.audioPlayer.trackInfoAlbum = "";
        this.audioPlayer.trackInfoGenre = "";
        this.audioPlayer.trackInfoComment = "";
        this.audioPlayer.trackInfoDescription = this.item.description;
        Audioplayer_1618813541_db1b9426af.deleteTrackInfoFile(this.audioPlayer);
        // Marked as requested only after every field has been filled, just before the dialog is
        // shown.
        this.audioPlayer.trackInfoRequested = true;
        this.audioPlayer.showDialog(2);
    }
}
