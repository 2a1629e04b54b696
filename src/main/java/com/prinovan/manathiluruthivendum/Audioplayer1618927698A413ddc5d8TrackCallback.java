/*
 * Listens to one track-info download for one audio item. The final result is passed, together with
 * that item, to the outer class's onTrackInfoDownloaded. A status message is kept in the outer
 * downloadMessage field only when its code is ERROR_RESPONSE or ERROR_IO; other codes are ignored.
 */
package com.prinovan.manathiluruthivendum;

final class Audioplayer1618927698A413ddc5d8TrackCallback implements
    Downloader.DownloadListener {

    final Audioplayer_1618927698_a413ddc5d8 outer;
    final AudioItem item;

    Audioplayer1618927698A413ddc5d8TrackCallback(final Audioplayer_1618927698_a413ddc5d8 outer,
                          final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onResult(DownloadResult result) {
        Audioplayer_1618927698_a413ddc5d8.onTrackInfoDownloaded(outer, item, result);
    }

    @Override
    public void onStatus(String message, int code) {
        if (code == Downloader.ERROR_RESPONSE || code == Downloader.ERROR_IO) {
            outer.downloadMessage = message;
        }
    }
}
