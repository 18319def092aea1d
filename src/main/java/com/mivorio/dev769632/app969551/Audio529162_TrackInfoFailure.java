/*
 * Ends a failed lookup with a long toast after closing dialog 3; the owner's trackInfo fields are
 * left untouched.
 */
package com.mivorio.dev769632.app969551;

import android.widget.Toast;

final class Audio529162_TrackInfoFailure
 implements Runnable
{
   final Audio529162 owner;

   Audio529162_TrackInfoFailure(Audio529162 owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      // Closes dialog 3 as the other callbacks do.
      owner.removeDialog(3);
      Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
