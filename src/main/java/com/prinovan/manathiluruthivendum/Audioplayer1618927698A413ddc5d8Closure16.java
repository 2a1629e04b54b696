package com.prinovan.manathiluruthivendum;

final class Audioplayer1618927698A413ddc5d8Closure16 implements
    Downloader.DownloadListener {

    final Audioplayer_1618927698_a413ddc5d8 outer;
    final AudioItem item;

    Audioplayer1618927698A413ddc5d8Closure16(final Audioplayer_1618927698_a413ddc5d8 outer,
                          final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onResult(DownloadResult result) {
        Audioplayer_1618927698_a413ddc5d8.access$3300(outer, item, result);
    }

    @Override
    public void onStatus(String message, int code) {
        if (code == Downloader.ERROR_RESPONSE || code == Downloader.ERROR_IO) {
            outer.downloadMessage = message;
        }
    }
}
