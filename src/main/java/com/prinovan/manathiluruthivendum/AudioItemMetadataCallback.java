/*
 * Handles the reply to a track info request for one audio item. It clears the player's pending
 * request and file and fills the player's track info fields from the item and the reply. It then
 * marks the request done, removes the track info dialog and dialog 3, and shows dialog 2.
 */
package com.prinovan.manathiluruthivendum;

final class AudioItemMetadataCallback implements MetadataCallback {
    final Audioplayer_1618813541_db1b9426af audioPlayer;
    final AudioItem item;
    
    AudioItemMetadataCallback(Audioplayer_1618813541_db1b9426af audioPlayer,
                              AudioItem item){
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audioPlayer.removeDialog(3);
        Audioplayer_1618813541_db1b9426af.forgetTrackInfoRequest(this.audioPlayer);
        this.audioPlayer.trackInfoTitle = this.item.title;
        // A null reply leaves artist, album and genre empty rather than null. The title and
        // description always come from the item, whatever the reply holds.
        if (trackInfo != null) {
            this.audioPlayer.trackInfoArtist = trackInfo.artist;
            this.audioPlayer.trackInfoAlbum = trackInfo.album;
            this.audioPlayer.trackInfoGenre = trackInfo.genre;
        }
        else {
            this.audioPlayer.trackInfoArtist = "";
            this.audioPlayer.trackInfoAlbum = "";
            this.audioPlayer.trackInfoGenre = "";
        }
        this.audioPlayer.trackInfoComment = "";
        this.audioPlayer.trackInfoDescription = this.item.description;
        Audioplayer_1618813541_db1b9426af.deleteTrackInfoFile(this.audioPlayer);
        this.audioPlayer.trackInfoRequested = true;
        Audioplayer_1618813541_db1b9426af.removeTrackInfoDialog(this.audioPlayer);
        this.audioPlayer.showDialog(2);
    }
}
