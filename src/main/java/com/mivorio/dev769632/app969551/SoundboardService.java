/*
 * Plays soundboard audio as a bound service built on AudioService. Intents carrying action strings
 * become play, pause, skip, stop, rewind and URL commands. onStartCommand sends each known action
 * to a base-class method, and the getXAction methods return the same strings. A receiver
 * registered in onCreate and removed in onDestroy turns the audio-becoming-noisy broadcast into a
 * pause. Audio focus goes through audioFocusHelper, with a cached AudioFocusRequest on API 26 and
 * later and stream-based calls before that. The audioFocus field records the result.
 */
package com.mivorio.dev769632.app969551;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;

public class SoundboardService extends AudioService {
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Registered on the application context because onDestroy unregisters from that same
            // context.
            getApplicationContext().registerReceiver(this.noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            getApplicationContext().unregisterReceiver(this.noisyReceiver);
        } catch (Exception ex) {
        }
    }

    /**
     * Method called when media is prepared to play by media player
     *
     * @param mediaPlayer instance of mediaplayer that invoked this method
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Runs once the player is ready. It marks the state Playing and appends the localized
        // playing label to the track title in the notification.
        setState(State.Playing);
        this.setNotificationText(this.getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        this.updateNotification();
    }


    // Pauses playback when audio output is about to become noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                // This intent is passed straight to this service's onStartCommand, not delivered
                // through the system, so only its action picks the branch. Here that branch is
                // pause(true).
                Intent pauseIntent = new Intent("com.mivorio.dev769632.app969551.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev769632.app969551.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onTrackChanged(String url) {
    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onTrackPosition(String url, long offset) {
    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    final int getNotificationId() {
        // A fixed id, so each update replaces the same notification.
        return 1;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and the service asks not to be recreated.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();

        // An action that matches none of these branches does nothing and still returns
        // START_NOT_STICKY.
        if ("com.mivorio.dev769632.app969551.soundboard.action.PLAY".equals(action)) {
            play(intent);
        } else if ("com.mivorio.dev769632.app969551.soundboard.action.PAUSE".equals(action)) {
            pause(true);
        } else if ("com.mivorio.dev769632.app969551.soundboard.action.SKIP".equals(action)) {
            skip();
        } else if ("com.mivorio.dev769632.app969551.soundboard.action.STOP".equals(action)) {
            stop();
        } else if ("com.mivorio.dev769632.app969551.soundboard.action.REWIND".equals(action)) {
            rewind();
        } else if ("com.mivorio.dev769632.app969551.soundboard.action.URL".equals(action)) {
            playUrl(intent);
        } else if ("com.mivorio.dev769632.app969551.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            pauseIfPlaying();
        } else if ("com.mivorio.dev769632.app969551.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            playIfPaused(intent);
        }

        return START_NOT_STICKY;
    }

    @Override
    final int getStartMode() {
        return START_NOT_STICKY;
    }

    @NonNull
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev769632.app969551.soundboard.action.PLAY";
    }

    @NonNull
    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev769632.app969551.soundboard.action.PAUSE";
    }

    @NonNull
    @Override
    public final String getStopAction() {
        return "com.mivorio.dev769632.app969551.soundboard.action.STOP";
    }

    @NonNull
    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev769632.app969551.soundboard.action.SKIP";
    }

    @NonNull
    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev769632.app969551.soundboard.action.REWIND";
    }

    /**
     * Built once and reused, so abandoning focus passes the same request object that was used to
     * request it. AudioManager matches the two by that object.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    final AudioFocusRequest getAudioFocusRequest() {
        if (this.audioFocusRequest == null) {
            // Asks for transient focus that allows ducking and accepts delayed grants. The system
            // is told that playback pauses instead of ducking.
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return this.audioFocusRequest;
    }

    @Override
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.O)
    final void giveUpAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Releases focus only when it is held. The state drops to NoFocusNoDuck only if the
            // helper reports success.
            if (audioFocus == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest())) {
                audioFocus = AudioFocus.NoFocusNoDuck;
            }
        } else if (audioFocus == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            audioFocus = AudioFocus.NoFocusNoDuck;
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.O)
    final void tryToGetAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Requests focus only when it is not already held. The state becomes Focused only if
            // the request succeeds.
            if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest())) {
                audioFocus = AudioFocus.Focused;
            }
        } else if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    final void play(Intent intent) {
        // When a player is already playing, it seeks back to 0 before the base play runs, if it
        // supports seeking. A second play request therefore starts from the beginning.
        if (state == State.Playing && player != null) {
            if (player.supports(PlayerControls.Control.SEEK_TO)) {
                player.seekTo(0);
            }
        }
        super.play(intent);
    }
}
