package com.prinovan.manathiluruthivendum;

final class Audioplayer16189294189fc326acc7Closure17 implements MetadataCallback {
    final Audioplayer_1618929418_9fc326acc7 outer;
    final AudioItem item;

    Audioplayer16189294189fc326acc7Closure17(final Audioplayer_1618929418_9fc326acc7 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1618929418_9fc326acc7.access$5300(this.outer);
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
        this.outer.infoComment = "";
        this.outer.infoItemTitle = this.item.title;
        Audioplayer_1618929418_9fc326acc7.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audioplayer_1618929418_9fc326acc7.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
