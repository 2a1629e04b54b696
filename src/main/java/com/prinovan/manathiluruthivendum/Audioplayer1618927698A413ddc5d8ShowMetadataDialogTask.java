/*
 * Opens the track-info editor for one item without any fetched metadata. It closes dialog 3,
 * clears the pending request and the track-info dialog, and fills the outer edit fields with the
 * item's title and path, blanking the rest. It then sets editingTrackInfo and shows dialog 2; as a
 * Runnable it can be posted to another thread.
 */
package com.prinovan.manathiluruthivendum;

final class Audioplayer1618927698A413ddc5d8ShowMetadataDialogTask implements Runnable {
    final Audioplayer_1618927698_a413ddc5d8 outer;
    final AudioItem item;

    Audioplayer1618927698A413ddc5d8ShowMetadataDialogTask(Audioplayer_1618927698_a413ddc5d8 outer,
                        AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Audioplayer_1618927698_a413ddc5d8.forgetTrackInfoRequest(outer);
        Audioplayer_1618927698_a413ddc5d8.removeTrackInfoDialog(outer);
        outer.editName = item.title;
        outer.editTitle = "";
        outer.editArtist = "";
        outer.editAlbum = "";
        outer.editComment = "";
        outer.editPath = item.path;
        Audioplayer_1618927698_a413ddc5d8.deleteTrackInfoFile(outer);
        outer.editingTrackInfo = true;
        outer.showDialog(2);
    }
}
