/*
 * Download listener for one item's track info. A result is passed on, with the item, to
 * onTrackInfoDownloaded. A status message is kept in downloadError only for ERROR_RESPONSE or
 * ERROR_IO, and other codes are ignored.
 */
package com.prinovan.manathiluruthivendum;

final class Audioplayer16189294189fc326acc7TrackCallback implements Downloader.DownloadListener {
    final Audioplayer_1618929418_9fc326acc7 outer;
    final AudioItem item;

    Audioplayer16189294189fc326acc7TrackCallback(final Audioplayer_1618929418_9fc326acc7 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        Audioplayer_1618929418_9fc326acc7.onTrackInfoDownloaded(this.outer, this.item, downloadResult);
    }

    @Override
    public final void onStatus(String message, int code) {
        if (code == Downloader.ERROR_RESPONSE || code == Downloader.ERROR_IO){
            this.outer.downloadError = message;
        }
    }
}
