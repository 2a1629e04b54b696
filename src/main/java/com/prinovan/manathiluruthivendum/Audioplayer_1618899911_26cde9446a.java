/*
 * One player screen. It gives AudioPlayerActivity its manager class, action prefix and four track
 * arrays, turns on Track info, and maps each abstract hook to a static call on the manager. Track
 * info requests start the download with this screen's track callback. The result goes to
 * onTrackDownloaded with this screen's metadata callback, dialog task and error task, and dialog 2
 * lists the six track fields.
 */
package com.prinovan.manathiluruthivendum;

import android.app.Dialog;
import android.content.Intent;

public class Audioplayer_1618899911_26cde9446a extends AudioPlayerActivity {
    // Track info, as the track-info callbacks set it
    String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
    // Dialog 2 is up
    boolean showingTrackInfo;
    // The message of a failed download
    String downloadError;

    public Audioplayer_1618899911_26cde9446a() {
        super(Audioplayer_1618899911_26cde9446a_PlaylistManager.class, Audioplayer_1618899911_26cde9446a_PlaylistManager.getActionPrefix(),
                new int[] {R.array.files_26cde9446a, R.array.titles_26cde9446a, R.array.descriptions_26cde9446a, R.array.track_types_26cde9446a},
                true);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1618899911_26cde9446a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1618899911_26cde9446a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1618899911_26cde9446a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1618899911_26cde9446a_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1618899911_26cde9446a_PlaylistManager.isSavingOrExpanding(this);
    }

    @Override
    void showTrackInfo(AudioItem item) {
        // Ignored while showingTrackInfo is true; dismissing dialog 2 sets it back to false.
        if (!showingTrackInfo) {
            requestTrackInfo(item, new Audioplayer161889991126cde9446aTrackCallback(this, item));
        }
    }

    static void onTrackInfoDownloaded(Audioplayer_1618899911_26cde9446a player, AudioItem item, DownloadResult result) {
        // downloadError is only logged, and only when the download produced no file.
        player.onTrackDownloaded(result, new Audioplayer161889991126cde9446aMetadataCallback(player, item),
                new Audioplayer161889991126cde9446aShowMetadataDialogTask(player, item),
                new Audioplayer161889991126cde9446aShowTrackInfoErrorTask(player), player.downloadError);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Built from the fields as they are when the dialog is first requested;
        // removeTrackInfoDialog drops an older dialog so new values appear. track_info_labels
        // pairs with title, artist, album, genre, comment and description in this order.
        if (id == 2) {
            return trackInfoDialog(R.array.track_info_labels, () -> showingTrackInfo = false,
                    trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription);
        }
        return super.onCreateDialog(id);
    }
}
