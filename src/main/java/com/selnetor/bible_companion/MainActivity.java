/*
 * Hosts the Flutter UI and links a method channel to a PlayerService that it both starts and
 * binds. Play, pause and stop requests go out as package-scoped broadcasts that the service's
 * receivers act on, while resume and seek call the bound service directly. While audio runs, a
 * handler-driven runnable sends duration and position back over the same channel once a second.
 * The service reference arrives asynchronously through the ServiceConnection, so direct calls on
 * mService depend on the bind having completed, and onDestroy unbinds and stops the service.
 */
package com.selnetor.bible_companion;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.util.Log;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MainActivity extends FlutterActivity {
    /**
     * Set only in onServiceConnected and null until the bind completes; read directly by the seek
     * and resume paths and as a fallback by the progress runnable.
     */
    private PlayerService mService;
    /**
     * True between onServiceConnected and onServiceDisconnected; onDestroy unbinds and stops the
     * service only when it is set, and it is carried through saved instance state.
     */
    boolean mBound = false;
    private MethodChannel methodChannel;
    /**
     * Non-null while progress updates are scheduled; startProgressUpdates uses it as a guard so
     * only one update loop is posted at a time.
     */
    private Runnable progressRunnable;
    /**
     * Bound to the looper of the thread that constructs the activity, so progress callbacks run on
     * that thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // The channel name must match the one the Dart side opens; every reply and event in this
        // class travels over this single channel.
        methodChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "ru.selnetor.bc/stream");
        methodChannel.setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "pauseStream":
                    pauseStream();
                    result.success(true);
                    break;

                case "resumeStream":
                    resumeStream();
                    result.success(true);
                    break;

                case "seekStream":
                    // Arrives as a double number of seconds; the cast binds before the
                    // multiplication, so the fraction is dropped first: 2.7 becomes 2 and the seek
                    // lands at 2000 ms.
                    double seconds = (double) call.arguments;
                    int ms = (int)seconds * 1000;
                    // Calls the bound service directly rather than by broadcast, so
                    // onServiceConnected must already have run.
                    mService.mediaPlayer.seekTo(ms);
                    result.success(true);
                    break;

                case "startStream":
                    // Expects a map argument with a source URL and a data map holding title and
                    // subtitle strings, which playStream copies into the broadcast.
                    String url = call.argument("source");
                    Map map = call.argument("data");

                    Log.d("SOURCE", url);

                    playStream(result, url, map);
                    break;

                case "stopStream":
                    stopStream(result);
                    break;

            }

        });
    }

    /**
     * Cancels progress polling before telling Dart and the service, so no position event follows
     * the stop notice; replies with the string stop.
     */
    private void stopStream(MethodChannel.Result result) {
        stopProgressUpdates();
        methodChannel.invokeMethod("audio.onStopStream", "");
        sendBroadcast(new Intent("ru.selnetor.bc.stop").setPackage(getPackageName()));
        result.success("stop");
    }

    /**
     * Hands the source and labels to the service's play receiver by broadcast and replies at once;
     * preparation and start happen later in the service, so polling begins now but reports only
     * once the player is playing.
     */
    private void playStream(MethodChannel.Result result, String url, Map data) {
        String title = (String) data.get("title");
        String subtitle = (String) data.get("subtitle");

        Intent intent = new Intent("ru.selnetor.bc.play");
        intent.setPackage(getPackageName());
        intent.putExtra("source", url);
        intent.putExtra("title", title);
        intent.putExtra("subtitle", subtitle);
        sendBroadcast(intent);
        result.success("play");
        startProgressUpdates();
    }

    private void pauseStream() {
        stopProgressUpdates();
        methodChannel.invokeMethod("audio.onPauseStream", "");
        sendBroadcast(new Intent("ru.selnetor.bc.pause").setPackage(getPackageName()));
    }

    /**
     * Unlike pause, goes straight to the bound service, which starts the player only if the source
     * is already prepared.
     */
    private void resumeStream() {
        mService.resume();
        startProgressUpdates();
    }

    /**
     * Returns early if a loop is already running, which keeps repeated play or resume calls from
     * stacking several once-a-second loops.
     */
    private void startProgressUpdates() {
        if (progressRunnable != null) {
            return;
        }
        progressRunnable = new ProgressRunnable(mService, methodChannel, handler, this);
        handler.post(progressRunnable);
    }

    /**
     * Removing every callback and message from the handler is what ends the loop, since the
     * runnable reposts itself; clearing the field lets the next start post a fresh one.
     */
    private void stopProgressUpdates() {
        progressRunnable = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Holds everything through weak references so a pending post on the handler does not keep the
     * activity or service alive.
     */
    static private final class ProgressRunnable implements Runnable {
        private final WeakReference<PlayerService> serviceRef;
        private final WeakReference<MethodChannel> channelRef;
        private final WeakReference<Handler> handlerRef;
        private final WeakReference<MainActivity> activityRef;

        private ProgressRunnable(
            PlayerService service,
            MethodChannel channel,
            Handler handler,
            MainActivity activity
        ) {
            serviceRef = new WeakReference<>(service);
            channelRef = new WeakReference<>(channel);
            handlerRef = new WeakReference<>(handler);
            activityRef = new WeakReference<>(activity);
        }

        @Override public void run() {
            final MethodChannel channel = channelRef.get();
            final Handler handler = handlerRef.get();
            // Prefers the service captured at creation; when that was null, for example because
            // polling started before the bind finished, it falls back to the activity's current
            // service field.
            final PlayerService service = serviceRef.get() != null ? serviceRef.get() : activityRef.get().mService;
            final MediaPlayer player = service != null ? service.mediaPlayer : null;

            // Events are sent only while playing, but the loop reposts itself every 1000 ms
            // regardless, so it keeps ticking through buffering or pauses until
            // stopProgressUpdates clears the handler.
            if (player != null && player.isPlaying()) {
                final int duration = player.getDuration();
                final int position = player.getCurrentPosition();


                channel.invokeMethod("audio.onDuration", duration);
                channel.invokeMethod("audio.onCurrentPosition", position);
            }
            handler.postDelayed(this, 1000);
        }
    }

    /**
     * Completes the asynchronous bind: once connected it stores the service and gives it the
     * channel so the service can push playback events to Dart.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            mService = binder.getService();
            mService.setMethodChannel(methodChannel);
            mBound = true;
            Log.d("MainActivity", "Service bonded!!!");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            Log.d("MainActivity", "Bind died!!!");
        }
    };

    /**
     * Starts the service before binding so it remains a started service beyond the bind;
     * BIND_AUTO_CREATE would create it anyway if the start had not.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent playerServiceIntent = new Intent(this, PlayerService.class);
        startService(playerServiceIntent);
        if (mService == null) {
            bindService(playerServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Stops polling first so no runnable outlives the activity, then unbinds and asks the service
     * to stop itself, but only if a bind was recorded.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopProgressUpdates();
        if (mBound) {
            unbindService(serviceConnection);
            mService.stopSelf();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the bind flag from the key written by onSaveInstanceState.
        this.mBound = savedInstanceState.getBoolean("serviceStatus");
    }

    @Override
    public void onSaveInstanceState(Bundle savedState, PersistableBundle outState) {
        super.onSaveInstanceState(savedState, outState);
        savedState.putBoolean("serviceStatus", mBound);
    }

    public MainActivity() {
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("Main activiry receiver", "Message received! " + intent.getAction());
            }
        };
    }


}
