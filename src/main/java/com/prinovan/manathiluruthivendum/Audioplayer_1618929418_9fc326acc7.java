/*
 * One player screen. It gives AudioPlayerActivity its manager class, prefix and four track arrays,
 * turns on Track info, and maps each abstract hook to a static call on the manager, reading and
 * setting the manager's loaded playlist. A Track info request starts the download with this
 * screen's track callback. onTrackInfoDownloaded passes the result to onTrackDownloaded with this
 * screen's metadata callback, dialog task and error task, and dialog 2 shows the six fields.
 */
package com.prinovan.manathiluruthivendum;

import android.app.Dialog;
import android.content.Intent;

public class Audioplayer_1618929418_9fc326acc7 extends AudioPlayerActivity {
    // Track info, as the track-info callbacks set it
    String infoItemTitle, infoTitle, infoArtist, infoAlbum, infoComment, infoPath;
    // Dialog 2 is up
    boolean showingTrackInfo;
    // The message of a failed download
    String downloadError;

    public Audioplayer_1618929418_9fc326acc7() {
        super(Audioplayer_1618929418_9fc326acc7_PlaylistManager.class, Audioplayer_1618929418_9fc326acc7_PlaylistManager.getPrefix(),
                new int[] {R.array.files_9fc326acc7, R.array.titles_9fc326acc7, R.array.descriptions_9fc326acc7, R.array.track_types_9fc326acc7},
                true);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1618929418_9fc326acc7_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1618929418_9fc326acc7_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1618929418_9fc326acc7_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1618929418_9fc326acc7_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1618929418_9fc326acc7_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    void showTrackInfo(AudioItem item) {
        // Ignored while showingTrackInfo is true; dismissing dialog 2 sets it back to false.
        if (!showingTrackInfo) {
            requestTrackInfo(item, new Audioplayer16189294189fc326acc7TrackCallback(this, item));
        }
    }

    static void onTrackInfoDownloaded(Audioplayer_1618929418_9fc326acc7 player, AudioItem item, DownloadResult result) {
        // downloadError is only logged, and only when the download produced no file.
        player.onTrackDownloaded(result, new Audioplayer16189294189fc326acc7MetadataCallback(player, item),
                new Audioplayer16189294189fc326acc7ShowMetadataDialogTask(player, item),
                new Audioplayer16189294189fc326acc7ShowTrackInfoErrorTask(player), player.downloadError);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built from the fields as they are when the dialog is first requested;
        // removeTrackInfoDialog drops the old one so new values appear. track_info_file_labels
        // pairs with the six fields in this order.
        if (id == 2) {
            return trackInfoDialog(R.array.track_info_file_labels, () -> showingTrackInfo = false,
                    infoItemTitle, infoTitle, infoArtist, infoAlbum, infoComment, infoPath);
        }
        return super.onCreateDialog(id);
    }
}
