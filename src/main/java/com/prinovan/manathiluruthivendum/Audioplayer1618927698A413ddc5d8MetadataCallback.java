/*
 * Handles the metadata result for one audio item. It closes dialog 3, clears the outer object's
 * pending track-info request and file, and copies the item's title and path plus the returned
 * title, artist and album into the outer edit fields. It then sets editingTrackInfo and opens
 * dialog 2 for editing.
 */
package com.prinovan.manathiluruthivendum;

final class Audioplayer1618927698A413ddc5d8MetadataCallback implements
    MetadataCallback {

    final Audioplayer_1618927698_a413ddc5d8 outer;
    final AudioItem item;

    Audioplayer1618927698A413ddc5d8MetadataCallback(final Audioplayer_1618927698_a413ddc5d8 outer,
                      final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audioplayer_1618927698_a413ddc5d8.forgetTrackInfoRequest(outer);
        outer.editName = item.title;
        // A null result still opens the editor, with title, artist and album left blank.
        if (trackInfo != null) {
            outer.editTitle = trackInfo.title;
            outer.editArtist = trackInfo.artist;
            outer.editAlbum = trackInfo.album;
        } else {
            outer.editTitle = "";
            outer.editArtist = "";
            outer.editAlbum = "";
        }
        outer.editComment = "";
        outer.editPath = item.path;
        Audioplayer_1618927698_a413ddc5d8.deleteTrackInfoFile(outer);
        outer.editingTrackInfo = true;
        Audioplayer_1618927698_a413ddc5d8.removeTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
