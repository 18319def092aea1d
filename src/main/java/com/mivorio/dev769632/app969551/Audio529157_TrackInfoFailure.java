/*
 * Ends a failed track-info lookup with a long toast; no trackInfo field or flag is changed.
 */
package com.mivorio.dev769632.app969551;

import android.widget.Toast;

final class Audio529157_TrackInfoFailure
  implements Runnable
{
  final Audio529157 activity;

  Audio529157_TrackInfoFailure(Audio529157 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Closes the progress dialog before the toast.
    this.activity.removeDialog(Audio529157.TRACK_INFO_PROGRESS_DIALOG);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
