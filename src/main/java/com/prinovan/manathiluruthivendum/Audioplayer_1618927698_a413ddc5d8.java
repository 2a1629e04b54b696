/*
 * One player screen. It gives AudioPlayerActivity its manager class, prefix and four track arrays,
 * turns on Track info, and maps each abstract hook to a static call on the manager, where the
 * playlist is the manager's loaded playlist. Track info requests use this screen's track callback.
 * The download result goes to onTrackDownloaded with this screen's metadata callback, dialog task
 * and error task, and dialog 2 shows the six fields.
 */
package com.prinovan.manathiluruthivendum;

import android.app.Dialog;
import android.content.Intent;

public class Audioplayer_1618927698_a413ddc5d8 extends AudioPlayerActivity {
    // Track info, as the track-info callbacks set it
    String editName, editTitle, editArtist, editAlbum, editComment, editPath;
    // Dialog 2 is up
    boolean editingTrackInfo;
    // The message of a failed download
    String downloadMessage;

    public Audioplayer_1618927698_a413ddc5d8() {
        super(Audioplayer_1618927698_a413ddc5d8_PlaylistManager.class, Audioplayer_1618927698_a413ddc5d8_PlaylistManager.getPrefix(),
                new int[] {R.array.files_a413ddc5d8, R.array.titles_a413ddc5d8, R.array.descriptions_a413ddc5d8, R.array.track_types_a413ddc5d8},
                true);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1618927698_a413ddc5d8_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1618927698_a413ddc5d8_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1618927698_a413ddc5d8_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1618927698_a413ddc5d8_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1618927698_a413ddc5d8_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    void showTrackInfo(AudioItem item) {
        // Ignored while editingTrackInfo is true; the dismiss listener of dialog 2 resets it to
        // false.
        if (!editingTrackInfo) {
            requestTrackInfo(item, new Audioplayer1618927698A413ddc5d8TrackCallback(this, item));
        }
    }

    static void onTrackInfoDownloaded(Audioplayer_1618927698_a413ddc5d8 player, AudioItem item, DownloadResult result) {
        // downloadMessage is only logged, and only when the download produced no file.
        player.onTrackDownloaded(result, new Audioplayer1618927698A413ddc5d8MetadataCallback(player, item),
                new Audioplayer1618927698A413ddc5d8ShowMetadataDialogTask(player, item),
                new Audioplayer1618927698A413ddc5d8ShowTrackInfoErrorTask(player), player.downloadMessage);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built from the fields as they are when the dialog is first requested;
        // removeTrackInfoDialog drops the old one so new values appear. track_info_file_labels
        // pairs with these six fields in this order.
        if (id == 2) {
            return trackInfoDialog(R.array.track_info_file_labels, () -> editingTrackInfo = false,
                    editName, editTitle, editArtist, editAlbum, editComment, editPath);
        }
        return super.onCreateDialog(id);
    }
}
