/*
 * One player screen. It gives AudioPlayerActivity its manager class, intent prefix and four track
 * arrays, turns on Track info, and maps each abstract hook to a static call on the manager. Track
 * info requests use this screen's track callback, and the download result goes to
 * onTrackDownloaded with this screen's metadata callback, dialog task and error task. Dialog 2
 * shows the six info fields under the file labels.
 */
package com.prinovan.manathiluruthivendum;

import android.app.Dialog;
import android.content.Intent;

public class Audioplayer_1618899527_9b8482e1a9 extends AudioPlayerActivity {
    // Track info, as the track-info callbacks set it
    String infoItemTitle, infoTitle, infoArtist, infoAlbum, infoComment, infoItemSource;
    // Dialog 2 is up
    boolean trackInfoDialogShown;
    // The message of a failed download
    String downloadMessage;

    public Audioplayer_1618899527_9b8482e1a9() {
        super(Audioplayer_1618899527_9b8482e1a9_PlaylistManager.class, Audioplayer_1618899527_9b8482e1a9_PlaylistManager.getIntentPrefix(),
                new int[] {R.array.files_9b8482e1a9, R.array.titles_9b8482e1a9, R.array.descriptions_9b8482e1a9, R.array.track_types_9b8482e1a9},
                true);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1618899527_9b8482e1a9_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1618899527_9b8482e1a9_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1618899527_9b8482e1a9_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1618899527_9b8482e1a9_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1618899527_9b8482e1a9_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    void showTrackInfo(AudioItem item) {
        // Ignored while trackInfoDialogShown is true; the dismiss listener of dialog 2 sets it
        // back to false.
        if (!trackInfoDialogShown) {
            requestTrackInfo(item, new Audioplayer16188995279b8482e1a9TrackCallback(this, item));
        }
    }

    static void onTrackInfoDownloaded(Audioplayer_1618899527_9b8482e1a9 player, AudioItem item, DownloadResult result) {
        // downloadMessage is only logged, and only when the download produced no file.
        player.onTrackDownloaded(result, new Audioplayer16188995279b8482e1a9MetadataCallback(player, item),
                new Audioplayer16188995279b8482e1a9ShowMetadataDialogTask(player, item),
                new Audioplayer16188995279b8482e1a9ShowTrackInfoErrorTask(player), player.downloadMessage);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built from the fields as they are when the dialog is first requested, so
        // removeTrackInfoDialog must drop the old one before new values can appear.
        // track_info_file_labels pairs with the six fields in this order.
        if (id == 2) {
            return trackInfoDialog(R.array.track_info_file_labels, () -> trackInfoDialogShown = false,
                    infoItemTitle, infoTitle, infoArtist, infoAlbum, infoComment, infoItemSource);
        }
        return super.onCreateDialog(id);
    }
}
