package com.mivorio.dev769632.app969551;

import android.widget.Toast;

final class Audio529155$19
  implements Runnable
{
  final Audio529155 activity;

  Audio529155$19(Audio529155 activity)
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
