/*
 * Receives the download callbacks for one audio item's track info and passes them on to the
 * activity.
 */
package com.prinovan.manathiluruthivendum;

final class Audioplayer161889991126cde9446aTrackCallback implements Downloader.DownloadListener {

    final Audioplayer_1618899911_26cde9446a activity;
    final AudioItem audioItem;

    Audioplayer161889991126cde9446aTrackCallback(Audioplayer_1618899911_26cde9446a activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        // The item is passed along because the listener itself holds the only link between the
        // download and its track.
        Audioplayer_1618899911_26cde9446a.onTrackInfoDownloaded(this.activity, this.audioItem, downloadResult);
    }

    @Override
    public final void onStatus(String error, int responseCode) {
        // Only response and I/O errors are stored; any other status code leaves the activity's
        // earlier error text unchanged.
        if (responseCode == Downloader.ERROR_RESPONSE || responseCode == Downloader.ERROR_IO) {
            this.activity.downloadError = error;
        }
    }
}
