/*
 * Plays audio in the background: a MediaPlayer streams a URL handed over by an in-app play
 * broadcast, while a foreground notification tied to a media session offers play and pause.
 * Commands arrive by several paths that converge on play, resume, pause and stopPlayer: app-scoped
 * broadcasts from the activity, notification action intents routed through onStartCommand and the
 * session's transport controls, the session callback, audio focus changes, phone call state and
 * the becoming-noisy broadcast. The shouldPlay and prepared flags gate starting, because
 * preparation is asynchronous and onPrepared calls play once the source is ready. Playback events
 * return to Dart over a method channel the bound activity injects.
 */
package com.selnetor.bible_companion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;

import ru.selnetor.bc.R;

public class PlayerService extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Created by the first prepareSource call and reused for every later source; public so the
     * activity can seek it and poll its position.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Injected by the activity after binding; sends check it for null because the service can run
     * before a bind completes.
     */
    private MethodChannel methodChannel;

    private MediaSessionManager sessionManager;
    private MediaSession mediaSession;
    private MediaController.TransportControls transportControls;

    /**
     * Set by play requests and cleared by pause and stop; play and the focus-gain path start the
     * player only while it is true, so a source that finishes preparing after a pause stays
     * silent.
     */
    private boolean shouldPlay = false;
    /**
     * Marks a pause caused by a ringing or active call, so returning to idle resumes only playback
     * the call interrupted and not one the user paused.
     */
    private boolean pausedByCall = false;

    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    private AudioManager audioManager;

    private PhoneStateListener phoneStateListener;
    private TelephonyManager telephonyManager;

    private String title = "Спутник Библии";
    private String subtitle = "";

    /**
     * True from onPrepared until the next prepareSource or a stop of a playing player; resume and
     * focus gain require it because the player may only be started once prepared.
     */
    private boolean prepared = false;

    /**
     * Builds but does not post the playback notification; callers pass it to startForeground or
     * notify with NOTIFICATION_ID, so the same slot is replaced in place. On API 26 and above the
     * channel is created once, silent and without a badge, then reused.
     */
    private Notification buildNotification(PlaybackState state) {
        Notification notification = null;
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "bc_channel_ru";
            CharSequence name = "BC channel manager";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel =
                    nm.getNotificationChannel(id);
            if (mChannel == null) {
                mChannel = new NotificationChannel(id, name, importance);
                mChannel.setSound(null, null);
                mChannel.setShowBadge(false);
                nm.createNotificationChannel(mChannel);
            }
            builder = new Notification.Builder(PlayerService.this, id);
        } else {
            builder = new Notification.Builder(PlayerService.this);
        }
        Context context = getApplicationContext();
        Intent intent = new Intent(context, MainActivity.class);
        // Tapping the notification body opens MainActivity; newer API levels require pending
        // intents to state their mutability.
        PendingIntent startMainActivityPending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentTitle(title)
                .setContentText(subtitle)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher))
                .setContentIntent(startMainActivityPending);
        // PLAYING shows a pause button wired to action 1 and PAUSED a play button wired to action
        // 0; that single action has index 0, which the compact view shows.
        Notification.Action action = null;
        if (state == PlaybackState.PLAYING) {
            action = new Notification.Action(android.R.drawable.ic_media_pause, "Pause", getActionIntent(1));
        } else if (state == PlaybackState.PAUSED) {
            action = new Notification.Action(android.R.drawable.ic_media_play, "Play", getActionIntent(0));
        }
        // Reads the media session token, so initMediaSession must have run first; onStartCommand
        // creates the session before handling any intent.
        builder.addAction(action)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(this.mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0));
        notification = builder.build();
        notification.flags |= 0x24000010;
        return notification;
    }


    /**
     * Maps 0 to 3 onto play, pause, next and previous actions aimed back at this service, where
     * handleIntent dispatches them; the action number is also the request code, so each action
     * keeps its own pending intent. Any other number yields null.
     */
    private PendingIntent getActionIntent(int actionNumber) {

        Intent playbackAction = new Intent(this, PlayerService.class);
        String action = null;

        switch (actionNumber) {
            case 0:
                action = "ru.selnetor.bc.audioplayer.ACTION_PLAY";
                break;
            case 1:
                action = "ru.selnetor.bc.audioplayer.ACTION_PAUSE";
                break;
            case 2:
                action = "ru.selnetor.bc.audioplayer.ACTION_NEXT";
                break;
            case 3:
                action = "ru.selnetor.bc.audioplayer.ACTION_PREVIOUS";
                break;
            default:
                return null;
        }

        playbackAction.setAction(action);
        return PendingIntent.getService(this, actionNumber, playbackAction, PendingIntent.FLAG_IMMUTABLE);

    }

    public void setMethodChannel(MethodChannel channel) {
        methodChannel = channel;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Releases the media session when clients unbind and clears sessionManager, which lets the
     * next onStartCommand build a fresh session; the notification is cancelled too.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        if (sessionManager != null) {
            mediaSession.release();
            sessionManager = null;
        }
        removeNotification();
        return super.onUnbind(intent);
    }

    /**
     * Listeners and receivers are registered once per service instance here and unregistered in
     * onDestroy, so the two lists must stay in step.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initPhoneListener();
        registerNoisyReceiver();
        registerPlayReceiver();
        registerPauseReceiver();
        registerStopReceiver();
    }

    /**
     * Tears down in order: player, audio focus, session, call listener, notification, then all
     * four receivers.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            stopPlayer();
            mediaPlayer.release();
        }
        removeAudioFocus();
        if (sessionManager != null) {
            mediaSession.release();
        }
        // disable phone listener
        if (phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        // remove notification
        removeNotification();
        // unregister receivers
        unregisterReceiver(noisyReceiver);
        unregisterReceiver(playReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(stopReceiver);
    }

    /**
     * Fires when output is about to become noisy, such as headphones being unplugged, and pauses
     * playback through the same path as a user pause.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            pause();
            buildNotification(PlaybackState.PAUSED);
        }
    };

    private final int NOTIFICATION_ID = 1;

    /**
     * Handles both the activity's plain start and notification action intents; focus and the
     * session are set up before dispatch because handleIntent goes through the session's transport
     * controls. START_STICKY asks the system to recreate the service after it is killed, and the
     * null intent of such a restart is ignored by handleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!requestAudioFocus()) {
            stopSelf();
        }
        if (sessionManager == null) {
            try {
                initMediaSession();
            } catch (RemoteException e) {
                e.printStackTrace();
                stopSelf();
            }
        }
        handleIntent(intent);
        return START_STICKY;
    }

    /**
     * Reached from onPrepared; starts only if the player is not already playing and shouldPlay is
     * still set, then reports the duration and enters the foreground with a pause button.
     */
    public void play() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying() && shouldPlay) {
            mediaPlayer.start();
            logMessage(Integer.toString(mediaPlayer.getDuration()));
            if (methodChannel != null) {
                methodChannel.invokeMethod("playerDuration", mediaPlayer.getDuration());
            }
            startForeground(NOTIFICATION_ID, buildNotification(PlaybackState.PLAYING));
            if (methodChannel != null) {
                methodChannel.invokeMethod("audio.onPlay", true);
            }
        }
    }

    /**
     * Restarts a paused player without preparing again; unlike play it does not check shouldPlay
     * and instead requires prepared.
     */
    public void resume() {
        if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            if (methodChannel != null) {
                methodChannel.invokeMethod("audio.onResume", true);
            }
            startForeground(NOTIFICATION_ID, buildNotification(PlaybackState.PLAYING));
        }
    }

    /**
     * Posts the paused notification before leaving the foreground with false, so the notification
     * stays visible and its play button can resume.
     */
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            Notification notification = buildNotification(PlaybackState.PAUSED);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, notification);
            stopForeground(false);
            if (methodChannel != null) {
                methodChannel.invokeMethod("audio.onPause", true);
            }
        }
    }

    /**
     * Each play broadcast resets and re-prepares the shared player with the new source; the labels
     * are stored before the notification is built so it shows them, while the actual start waits
     * for onPrepared.
     */
    private BroadcastReceiver playReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            shouldPlay = true;
            prepareSource(intent.getStringExtra("source"));
            title = intent.getStringExtra("title");
            subtitle = intent.getStringExtra("subtitle");
            startForeground(NOTIFICATION_ID, buildNotification(PlaybackState.PLAYING));
        }
    };

    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            shouldPlay = false;
            logMessage("Pause received");
            logMessage(intent.getAction());
            pause();
        }
    };

    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            shouldPlay = false;
            logMessage("Stop received");
            logMessage(intent.getAction());
            stopPlayer();
        }
    };

    /**
     * Only a playing player is stopped and marked unprepared, so a paused one keeps its prepared
     * state. Leaving the foreground with true also removes the notification.
     */
    private void stopPlayer() {
        if (mediaPlayer == null) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            prepared = false;
        }
        stopForeground(true);
    }

    /**
     * Keeps the player prepared and rewinds it to the start, so a later resume replays from 0; the
     * notification switches to the paused layout because nothing is playing.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.d("MediaPlayer Info", "Audio complete");
        if (methodChannel != null) {
            methodChannel.invokeMethod("audio.onComplete", true);
        }
        Notification notification = buildNotification(PlaybackState.PAUSED);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID, notification);
        if (mediaPlayer.getCurrentPosition() != 0) {
            mediaPlayer.seekTo(0);
        }
        Intent intent = new Intent();
        intent.setAction("ru.selnetor.bc.complete");
        sendBroadcast(intent);
    }

    /**
     * Only logs known error codes; returning false makes the MediaPlayer also call the completion
     * listener, so onCompletion runs after an error.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                Log.d("MediaPlayer Error", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                Log.d("MediaPlayer Error", "MEDIA ERROR SERVER DIED " + extra);
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                Log.d("MediaPlayer Error", "MEDIA ERROR UNKNOWN " + extra);
                break;
        }
        return false;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        this.prepared = true;
        play();
    }

    /**
     * Focus
     **/
    private boolean requestAudioFocus() {
        // Requests lasting focus on the music stream with this service as listener; only a granted
        // result counts, and anything else makes onStartCommand stop the service.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Gives focus up only if it was requested, since audioManager stays null until then.
     */
    private boolean removeAudioFocus() {
        return audioManager != null && AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.abandonAudioFocus(this);
    }

    /**
     * Gain restores full volume after ducking and restarts only if playback is still wanted and
     * the source is prepared. Permanent loss goes through pause, which notifies Dart, while
     * transient loss pauses the player directly without that event and leaves shouldPlay set, so
     * the next gain restarts it. Ducking lowers volume to 10 percent.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer == null) return;
                mediaPlayer.setVolume(1.0f, 1.0f);
                if (!mediaPlayer.isPlaying() && shouldPlay && prepared) {
                    mediaPlayer.start();
                    Notification notification = buildNotification(PlaybackState.PLAYING);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID, notification);
                    startForeground(NOTIFICATION_ID, notification);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    pause();
                    Notification notification = buildNotification(PlaybackState.PAUSED);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID, notification);
                    stopForeground(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    Notification notification = buildNotification(PlaybackState.PAUSED);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(NOTIFICATION_ID, notification);
                    stopForeground(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
        }

    }

    /**
     * Creates the session once; the transport controls obtained here are what handleIntent drives,
     * and they loop back into the callback below because the session handles its own transport
     * controls.
     */
    private void initMediaSession() throws RemoteException {
        if (sessionManager != null) return;
        sessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
        mediaSession = new MediaSession(getApplicationContext(), "AudioPlayer");
        transportControls = mediaSession.getController().getTransportControls();
        mediaSession.setActive(true);
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            // Sets shouldPlay so a later focus gain will also restart playback, then resumes the
            // prepared source and promotes the playing notification to the foreground.
            @Override
            public void onPlay() {
                super.onPlay();
                shouldPlay = true;
                resume();
                Notification notification = buildNotification(PlaybackState.PLAYING);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_ID, notification);
                startForeground(NOTIFICATION_ID, notification);
            }

            @Override
            public void onPause() {
                super.onPause();
                shouldPlay = false;
                pause();
            }

            @Override
            public void onStop() {
                super.onStop();
                removeNotification();
                stopSelf();
            }
        });
    }

    /**
     * Matches actions case-insensitively and ignores null intents, such as the one a sticky
     * restart delivers, as well as unknown actions.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        String action = intent.getAction();
        if (action.equalsIgnoreCase("ru.selnetor.bc.audioplayer.ACTION_PLAY")) {
            transportControls.play();
        } else if (action.equalsIgnoreCase("ru.selnetor.bc.audioplayer.ACTION_PAUSE")) {
            transportControls.pause();
        } else if (action.equalsIgnoreCase("ru.selnetor.bc.audioplayer.ACTION_NEXT")) {
            transportControls.skipToNext();
        } else if (action.equalsIgnoreCase("ru.selnetor.bc.audioplayer.ACTION_PREVIOUS")) {
            transportControls.skipToPrevious();
        } else if (action.equalsIgnoreCase("ru.selnetor.bc.audioplayer.ACTION_STOP")) {
            transportControls.stop();
        }
    }

    /**
     * Ringing and an active call both pause a playing player; returning to idle resumes only when
     * this listener caused the pause.
     */
    private void initPhoneListener() {
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                    case TelephonyManager.CALL_STATE_RINGING:
                        if (mediaPlayer != null) {
                            if (mediaPlayer.isPlaying()) {
                                pause();
                                pausedByCall = true;
                            }
                        }
                        break;
                    case TelephonyManager.CALL_STATE_IDLE:
                        if (mediaPlayer != null) {
                            if (pausedByCall) {
                                pausedByCall = false;
                                resume();
                            }
                        }
                        break;
                }
            }
        };
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void registerNoisyReceiver() {
        IntentFilter intentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(noisyReceiver, intentFilter);
    }

    /**
     * The play, pause and stop actions are app-specific and go through registerAppReceiver, while
     * the noisy receiver listens for the system broadcast.
     */
    private void registerPlayReceiver() {
        IntentFilter intentFilter = new IntentFilter("ru.selnetor.bc.play");
        registerAppReceiver(playReceiver, intentFilter);
    }

    private void registerPauseReceiver() {
        IntentFilter intentFilter = new IntentFilter("ru.selnetor.bc.pause");
        registerAppReceiver(pauseReceiver, intentFilter);
    }

    private void registerStopReceiver() {
        IntentFilter intentFilter = new IntentFilter("ru.selnetor.bc.stop");
        registerAppReceiver(stopReceiver, intentFilter);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        // On API 33 and above these receivers are registered as not exported, so broadcasts from
        // other apps do not reach them; the activity's package-scoped broadcasts still do.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    private void removeNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private void logMessage(String string) {
        Log.d("PlayerService", string);
    }


    /**
     * Returns the shared player to idle with reset before setting the new source, applying
     * listeners and audio attributes on every call. Preparation is asynchronous, so prepared stays
     * false until onPrepared, which then calls play; an IOException from setting the source stops
     * the whole service.
     */
    private void prepareSource(String song) {
        this.prepared = false;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.reset();
        // Holds a partial wake lock while playing, so the CPU keeps decoding with the screen off.
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        // API 28 and above describe the output with AudioAttributes; older versions set the music
        // stream type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build()
            );
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        try {
            mediaPlayer.setDataSource(song);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf();
        }
    }

}
