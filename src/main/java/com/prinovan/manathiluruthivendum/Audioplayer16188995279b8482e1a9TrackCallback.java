/*
 * Download listener for one item's track info. It keeps the message from response or I/O errors on
 * the owner and hands the final result, together with the item, to the owner's static download
 * handler.
 */
package com.prinovan.manathiluruthivendum;

final class Audioplayer16188995279b8482e1a9TrackCallback
  implements Downloader.DownloadListener
{
  final Audioplayer_1618899527_9b8482e1a9 owner;
  final AudioItem item;

  Audioplayer16188995279b8482e1a9TrackCallback(Audioplayer_1618899527_9b8482e1a9 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Other status codes are ignored, so an earlier error message stays in downloadMessage.
    if ((code == Downloader.ERROR_RESPONSE) || (code == Downloader.ERROR_IO))
      this.owner.downloadMessage = message;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    Audioplayer_1618899527_9b8482e1a9.onTrackInfoDownloaded(this.owner, this.item, result);
  }
}
