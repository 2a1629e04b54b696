package com.prinovan.manathiluruthivendum;

final class Audioplayer16188995279b8482e1a9TrackCallback
  implements Downloader.DownloadListener
{
  final Audioplayer_1618899527_9b8482e1a9 owner;
  final AudioItem item;

  Audioplayer16188995279b8482e1a9TrackCallback(Audioplayer_1618899527_9b8482e1a9 paramAudioPlayer, AudioItem paramAudioItem)
  {
    this.owner = paramAudioPlayer;
    this.item = paramAudioItem;
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    if ((paramInt == Downloader.ERROR_RESPONSE) || (paramInt == Downloader.ERROR_IO))
      this.owner.downloadMessage = paramString;
  }

  @Override
  public final void onResult(DownloadResult paramDownloadResult)
  {
    Audioplayer_1618899527_9b8482e1a9.onTrackInfoDownloaded(this.owner, this.item, paramDownloadResult);
  }
}
