/*
 * Shows dialog 2 for an item without tags. It sets the same fields a TagCallback given null
 * metadata would, but calls removeTrackInfoDialog before the fields rather than after them.
 */
package com.mivorio.dev769632.app969551;

final class Audio529162_TrackInfoFallback
 implements Runnable
{
   final AudioItem item;
   final Audio529162 owner;

   Audio529162_TrackInfoFallback(Audio529162 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run()
   {
      // Fallback with no metadata: only the item's title and description are shown, and every
      // other field is blanked.
      owner.removeDialog(3);
      Audio529162.clearTrackInfoLookup(owner);
      Audio529162.removeTrackInfoDialog(owner);
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      Audio529162.resetTrackInfoScroll(owner);
      owner.showingTrackInfo = true;
      owner.showDialog(2);
   }
}
