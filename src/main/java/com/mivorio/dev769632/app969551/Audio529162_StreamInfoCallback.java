package com.mivorio.dev769632.app969551;

final class Audio529162_StreamInfoCallback
 implements TrackInfoFetcher.TrackCallback
{
   final AudioItem item;
   final Audio529162 owner;

   Audio529162_StreamInfoCallback(Audio529162 audio529162, AudioItem audioitem)
   {
      owner = audio529162;
      item = audioitem;
   }

   @Override
   public final void onError(String filename, int resultCode)
   {
      // Only result codes -3 and -1 record the filename; any other code leaves lastBadHtml
      // unchanged.
      if ((resultCode != -3) && (resultCode != -1))
      {
         return;
      }
      owner.lastBadHtml = filename;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      // Delegates to the owner together with the item captured at construction.
      Audio529162.onTrackProcessed(owner, item, trackInfo);
   }
}
