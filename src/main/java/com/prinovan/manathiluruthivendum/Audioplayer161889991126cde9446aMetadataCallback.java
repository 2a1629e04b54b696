/*
 * Receives the metadata result for one audio item, fills the activity's track fields from it and
 * then opens dialog 2 in place of dialog 3.
 */
package com.prinovan.manathiluruthivendum;

final class Audioplayer161889991126cde9446aMetadataCallback implements MetadataCallback {

    final Audioplayer_1618899911_26cde9446a activity;
    final AudioItem audioItem;

    Audioplayer161889991126cde9446aMetadataCallback(Audioplayer_1618899911_26cde9446a activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

	@SuppressWarnings("deprecation")
	@Override
    public final void onTrackInfo(TrackInfo metadata) {
        // Dialog 3 is removed and the pending request forgotten before the fields are written, so
        // a later request starts from a clear state.
        this.activity.removeDialog(3);
        Audioplayer_1618899911_26cde9446a.forgetTrackInfoRequest(this.activity);
        // The title and description always come from the audio item; only artist, album and genre
        // depend on the metadata.
        this.activity.trackTitle = this.audioItem.title;
        // A null result still opens the dialog, with empty strings for the three metadata fields
        // instead of stale values from an earlier track.
        if (metadata != null) {
        	this.activity.trackArtist = metadata.artist;
        	this.activity.trackAlbum = metadata.album;
        	this.activity.trackGenre = metadata.genre;
        } else {
        	this.activity.trackArtist = "";
        	this.activity.trackAlbum = "";
        	this.activity.trackGenre = "";
        }
        this.activity.trackComment = "";
        this.activity.trackDescription = this.audioItem.description;
        Audioplayer_1618899911_26cde9446a.deleteTrackInfoFile(this.activity);
        // The flag is set before showDialog(2), so the dialog sees the fields already filled.
        this.activity.showingTrackInfo = true;
        Audioplayer_1618899911_26cde9446a.removeTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
