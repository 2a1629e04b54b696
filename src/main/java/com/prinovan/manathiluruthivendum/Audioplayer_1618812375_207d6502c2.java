/*
 * Binds the generic AudioPlayerActivity to one playlist. It passes that playlist's manager class,
 * package prefix and resource arrays, and routes each playlist hook to the manager's static
 * methods.
 */
package com.prinovan.manathiluruthivendum;

import android.content.Intent;

public class Audioplayer_1618812375_207d6502c2 extends AudioPlayerActivity {
    public Audioplayer_1618812375_207d6502c2() {
        // The arrays are listed in the order of PlaylistExpander.addTracks' parameters: files,
        // titles, descriptions, track types.
        super(Audioplayer_1618812375_207d6502c2_PlaylistManager.class, Audioplayer_1618812375_207d6502c2_PlaylistManager.getPackagePrefix(),
                new int[] {R.array.files_207d6502c2, R.array.titles_207d6502c2, R.array.descriptions_207d6502c2, R.array.track_types_207d6502c2},
                false);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1618812375_207d6502c2_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audioplayer_1618812375_207d6502c2_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audioplayer_1618812375_207d6502c2_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audioplayer_1618812375_207d6502c2_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    boolean isSavingOrExpanding() {
        return Audioplayer_1618812375_207d6502c2_PlaylistManager.isSavingOrExpanding(this);
    }
}
