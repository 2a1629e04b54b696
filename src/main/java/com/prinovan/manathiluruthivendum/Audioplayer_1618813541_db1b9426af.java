/*
 * One player screen. It gives AudioPlayerActivity its manager class, action prefix and four track
 * arrays, turns on Track info, and maps each abstract hook to a static call on the manager. A
 * Track info request starts the download with this screen's track callback. onTrackInfoDownloaded
 * passes the result to onTrackDownloaded with this screen's metadata callback, dialog task and
 * error task, and dialog 2 shows the six fields.
 */
package com.prinovan.manathiluruthivendum;

import android.app.Dialog;
import android.content.Intent;

public class Audioplayer_1618813541_db1b9426af extends AudioPlayerActivity {
    // Track info, as the track-info callbacks set it
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription;
    // Dialog 2 is up
    boolean trackInfoRequested;
    // The message of a failed download
    String lastErrorMessage;

    public Audioplayer_1618813541_db1b9426af() {
        super(Audioplayer_1618813541_db1b9426af_PlaylistManager.class, Audioplayer_1618813541_db1b9426af_PlaylistManager.getNamePrefix(),
                new int[] {R.array.files_db1b9426af, R.array.titles_db1b9426af, R.array.descriptions_db1b9426af, R.array.track_types_db1b9426af},
                true);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1618813541_db1b9426af_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1618813541_db1b9426af_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1618813541_db1b9426af_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1618813541_db1b9426af_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1618813541_db1b9426af_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    void showTrackInfo(AudioItem item) {
        // Ignored while trackInfoRequested is true; dismissing dialog 2 resets it to false.
        if (!trackInfoRequested) {
            requestTrackInfo(item, new AudioItemTrackCallback(this, item));
        }
    }

    /**
     * lastErrorMessage is only logged, and only when the download produced no file.
     */
    static void onTrackInfoDownloaded(Audioplayer_1618813541_db1b9426af player, AudioItem item, DownloadResult result) {
        player.onTrackDownloaded(result, new AudioItemMetadataCallback(player, item), new ShowMetadataDialogTask(player, item),
                new ShowTrackInfoErrorTask(player), player.lastErrorMessage);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is built from the fields as they are when it is first requested;
        // removeTrackInfoDialog drops the old one so new values appear. track_info_labels pairs
        // with the six fields in this order.
        if (id == 2) {
            return trackInfoDialog(R.array.track_info_labels, () -> trackInfoRequested = false,
                    trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription);
        }
        return super.onCreateDialog(id);
    }
}
