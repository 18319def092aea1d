/*
 * Fills the activity's trackInfo fields for one item once its tags have been read, or found
 * missing, and then shows the track info dialog in place of the progress dialog.
 */
package com.mivorio.dev769632.app969551;

final class Audio529157_TagCallback
  implements MetadataCallback
{
  final Audio529157 activity;
  final AudioItem audioItem;

  Audio529157_TagCallback(Audio529157 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  /**
   * metadata may be null; then only the title and description carry text.
   */
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    // The progress dialog is removed before the info dialog is shown. The fields below are filled
    // first so the info dialog is built from this track.
    this.activity.removeDialog(Audio529157.TRACK_INFO_PROGRESS_DIALOG);
    Audio529157.clearTrackInfoLookup(this.activity);
    // Title and description always come from the item, whatever the metadata holds.
    this.activity.trackInfoTitle = this.audioItem.title;
    // Null metadata blanks artist, album and year so values from an earlier track don't show.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // This path never carries a Shoutcast value, so the field is always cleared.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.audioItem.description;
    Audio529157.resetTrackInfoScroll(this.activity);
    this.activity.showingTrackInfo = true;
    Audio529157.removeTrackInfoDialog(this.activity);
    this.activity.showDialog(Audio529157.TRACK_INFO_DIALOG);
  }
}
