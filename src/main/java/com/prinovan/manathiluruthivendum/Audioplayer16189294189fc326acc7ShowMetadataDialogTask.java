/*
 * Runnable that opens dialog 2 for an item without any metadata. It does the same closing and
 * clearing steps as the metadata callback, but removes the track info dialog before filling the
 * fields. Only the path and item title are set; title, artist, album and comment are all blank.
 */
package com.prinovan.manathiluruthivendum;

final class Audioplayer16189294189fc326acc7ShowMetadataDialogTask implements Runnable {
    final Audioplayer_1618929418_9fc326acc7 outer;
    final AudioItem item;

    Audioplayer16189294189fc326acc7ShowMetadataDialogTask(final Audioplayer_1618929418_9fc326acc7 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1618929418_9fc326acc7.forgetTrackInfoRequest(this.outer);
        Audioplayer_1618929418_9fc326acc7.removeTrackInfoDialog(this.outer);
        this.outer.infoPath = this.item.path;
        this.outer.infoTitle = "";
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoComment = "";
        this.outer.infoItemTitle = this.item.title;
        Audioplayer_1618929418_9fc326acc7.deleteTrackInfoFile(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
