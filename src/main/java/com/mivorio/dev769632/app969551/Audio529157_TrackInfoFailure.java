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
    // Closes dialog 3 before the toast; duration 1 is Toast.LENGTH_LONG.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
