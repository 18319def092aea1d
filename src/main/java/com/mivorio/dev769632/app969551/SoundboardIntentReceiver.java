/*
 * Receives broadcasts but ignores them, because onReceive has no body.
 */
package com.mivorio.dev769632.app969551;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    public SoundboardIntentReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
