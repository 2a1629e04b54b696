/*
 * Receives the metadata lookup result for one AudioItem and copies it into the outer player's info
 * fields. It closes dialog 3 and calls forgetTrackInfoRequest. It falls back to blank title,
 * artist and album when the TrackInfo is null, then calls deleteTrackInfoFile and
 * removeTrackInfoDialog and opens dialog 2.
 */
package com.prinovan.manathiluruthivendum;

final class Audioplayer16189294189fc326acc7MetadataCallback implements MetadataCallback {
    final Audioplayer_1618929418_9fc326acc7 outer;
    final AudioItem item;

    Audioplayer16189294189fc326acc7MetadataCallback(final Audioplayer_1618929418_9fc326acc7 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1618929418_9fc326acc7.forgetTrackInfoRequest(this.outer);
        this.outer.infoPath = this.item.path;
        if (trackInfo != null) {
            this.outer.infoTitle = trackInfo.title;
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
        } else {
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
        }
        // infoComment is blanked in both branches, so a comment left from an earlier item never
        // carries over to this one.
        this.outer.infoComment = "";
        this.outer.infoItemTitle = this.item.title;
        Audioplayer_1618929418_9fc326acc7.deleteTrackInfoFile(this.outer);
        this.outer.showingTrackInfo = true;
        Audioplayer_1618929418_9fc326acc7.removeTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
