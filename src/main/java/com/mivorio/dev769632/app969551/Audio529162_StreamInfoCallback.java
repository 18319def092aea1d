/*
 * Routes a stream info fetch result for one item to Audio529162. Parsed info goes to
 * onTrackProcessed, and two error kinds keep the returned HTML in owner.lastBadHtml.
 */
package com.mivorio.dev769632.app969551;

final class Audio529162_StreamInfoCallback
 implements TrackInfoFetcher.TrackCallback
{
   final AudioItem item;
   final Audio529162 owner;

   Audio529162_StreamInfoCallback(Audio529162 owner, AudioItem item)
   {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onError(String html, int errorCode)
   {
      // Only ERROR_NOT_STATUS_PAGE and ERROR_NOT_READ record the stream; any other code leaves
      // lastBadHtml unchanged.
      if ((errorCode != TrackInfoFetcher.ERROR_NOT_STATUS_PAGE) && (errorCode != TrackInfoFetcher.ERROR_NOT_READ))
      {
         return;
      }
      // Stored as given, null included; nothing is shown or closed.
      owner.lastBadHtml = html;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      // Delegates to the owner together with the item captured at construction.
      Audio529162.onTrackProcessed(owner, item, trackInfo);
   }
}
