/*
 * Hands a finished download for one audio item, together with that item, to the player's static
 * onTrackInfoDownloaded; status reports only record error text.
 */
package com.prinovan.manathiluruthivendum;

final class AudioItemTrackCallback implements Downloader.DownloadListener {
    final AudioItem item;
    final Audioplayer_1618813541_db1b9426af audioPlayer;
    
    AudioItemTrackCallback(Audioplayer_1618813541_db1b9426af audioPlayer,
                           AudioItem item){
        this.audioPlayer = audioPlayer;
        this.item = item;
    }
    
    @Override
    public final void onResult(DownloadResult result) {
        Audioplayer_1618813541_db1b9426af.onTrackInfoDownloaded(this.audioPlayer,
                                                      this.item,
                                                      result);
    }

    @Override
    public final void onStatus(String message, int errorCode) {
        // Only response and I/O errors store their message on the player for later display or
        // checks; every other status code is ignored.
        if (errorCode == Downloader.ERROR_RESPONSE || 
            errorCode == Downloader.ERROR_IO) {
            this.audioPlayer.lastErrorMessage = message;
        }
    }
}
