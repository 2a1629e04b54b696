/*
 * Handles the result of a track-metadata lookup for one audio item. It dismisses dialog 3, clears
 * the owner's pending request and info dialog, and deletes the info file. It then fills the
 * owner's info fields from the item and the returned metadata, marks the dialog as shown and opens
 * dialog 2.
 */
package com.prinovan.manathiluruthivendum;

final class Audioplayer16188995279b8482e1a9MetadataCallback
  implements MetadataCallback
{
  final Audioplayer_1618899527_9b8482e1a9 owner;
  final AudioItem item;

  Audioplayer16188995279b8482e1a9MetadataCallback(Audioplayer_1618899527_9b8482e1a9 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audioplayer_1618899527_9b8482e1a9.forgetTrackInfoRequest(this.owner);
    // Store values for dialog
    this.owner.infoItemTitle = this.item.title;
    // A null result still opens the dialog, with artist, title and album set to empty strings.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoTitle = trackInfo.title;
      this.owner.infoAlbum = trackInfo.album;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoTitle = "";
      this.owner.infoAlbum = "";
    }
    this.owner.infoComment = "";
    this.owner.infoItemSource = this.item.path;
    Audioplayer_1618899527_9b8482e1a9.deleteTrackInfoFile(this.owner);
    this.owner.trackInfoDialogShown = true;
    Audioplayer_1618899527_9b8482e1a9.removeTrackInfoDialog(this.owner);
    this.owner.showDialog(2);
  }
}
