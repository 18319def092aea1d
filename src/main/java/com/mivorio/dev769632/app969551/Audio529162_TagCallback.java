/*
 * Fills the owner's trackInfo fields for an item once its tags are read, or once it is known there
 * are none, then closes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev769632.app969551;

final class Audio529162_TagCallback
 implements MetadataCallback
{
   final AudioItem item;
   final Audio529162 owner;

   Audio529162_TagCallback(Audio529162 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata)
   {
      owner.removeDialog(3);
      Audio529162.clearTrackInfoLookup(owner);
      // Title and description come from the item in both branches below.
      owner.trackInfoTitle = item.title;
      // Without metadata, artist, album and year are blanked so values from an earlier track are
      // not shown.
      if (metadata != null)
      {
         owner.trackInfoArtist = metadata.artist;
         owner.trackInfoAlbum = metadata.album;
         owner.trackInfoYear = metadata.year;
      } else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      // No shoutcast text applies to a plain track, so it is always cleared.
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio529162.resetTrackInfoScroll(owner);
      // All info fields are assigned before showDialog(2) is called.
      owner.showingTrackInfo = true;
      Audio529162.removeTrackInfoDialog(owner);
      owner.showDialog(2);
   }
}
