/*
 * Builds the whole app under Robolectric and drives it the way Android and the Dart side would.
 * The constructor starts PlayerService and registers its binder, so the activity's bind reaches
 * that same instance. It then sets up MainActivity and listens on its messenger, so every message
 * Java sends to Dart lands in the dart log. Each driver method raises one outside event, such as a
 * Dart call, elapsed time, a focus change, a call state, a noisy broadcast or a service start. It
 * then idles the main looper, so posted work finishes before the caller checks state.
 */
package com.selnetor.bible_companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import io.flutter.plugin.common.BinaryMessenger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The app joined as Android and the Dart interface join it: shared by the tests and the example. */
class App {
    /**
     * Channel name that call uses for every Dart call.
     */
    static final String CHANNEL = "ru.selnetor.bc/stream";

    final Application context = RuntimeEnvironment.getApplication();
    final ServiceController<PlayerService> serviceController;
    final ActivityController<MainActivity> activityController;
    final PlayerService service;
    final MainActivity activity;
    /** Every message that Java sent to Dart ("method argument") and every call's result ("result value"), in order. */
    final List<String> dart = new ArrayList<>();
    private final BinaryMessenger messenger;
    /**
     * Start id for the next startCommand; the constructor's start takes 1 and each later start
     * takes the next number.
     */
    private int startId = 1;

    App() {
        Intent intent = new Intent(context, PlayerService.class);
        serviceController = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, startId++);
        service = serviceController.get();
        // Done before the activity is set up, so the bind the activity makes during setup is
        // answered with this service's binder.
        shadowOf(context).setComponentNameAndServiceForBindService(
                new ComponentName(context, PlayerService.class), service.onBind(intent));
        activityController = Robolectric.buildActivity(MainActivity.class).setup();
        activity = activityController.get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        // Logged as the method, a space, then the arguments' string form; the channel is dropped.
        messenger.setDartListener((channel, method, arguments) -> dart.add(method + " " + arguments));
        // Runs whatever setup posted to the main looper before any test step.
        idle();
    }

    /** The device's player knows this source, with this duration. */
    static void media(String source, int seconds) {
        // Duration is given in seconds and stored in milliseconds, so 90 becomes 90000; the second
        // MediaInfo value is the preparation delay, and 0 lets prepare finish at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    Object call(String method, Object arguments) {
        // One-element array so the lambda can hand back the result; it stays null if the handler
        // has not answered by the time idle ends.
        Object[] answer = new Object[1];
        messenger.callFromDart(CHANNEL, method, arguments, result -> {
            answer[0] = result;
            dart.add("result " + result);
        });
        // Idling runs the work the handler posted, so the result and any messages to Dart are in
        // place before returning.
        idle();
        return answer[0];
    }

    /**
     * Packs source plus a nested data map of title and subtitle, the shape the tests send to
     * startStream.
     */
    Object startStream(String source, String title, String subtitle) {
        Map<String, Object> data = new HashMap<>();
        data.put("title", title);
        data.put("subtitle", subtitle);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("source", source);
        arguments.put("data", data);
        return call("startStream", arguments);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void letPass(double seconds) {
        // Advances the main looper's clock, running each task due on the way; seconds are
        // truncated to whole milliseconds, so 2.5 becomes 2500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (seconds * 1000)));
    }

    void focus(int change) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Reaches the listener of the most recent focus request directly, so the app must already
        // have asked for focus, as play() leads it to.
        shadowOf(audioManager).getLastAudioFocusRequest().listener.onAudioFocusChange(change);
        idle();
    }

    void callState(int state) {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        idle();
    }

    void unplug() {
        // The system broadcast sent when audio output is about to become loud, such as when
        // headphones are unplugged.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
    }

    /** Android starts PlayerService with this intent. */
    void startCommand(Intent intent) {
        // Each start takes a fresh start id, as Android gives one per start.
        serviceController.withIntent(intent).startCommand(0, startId++);
        idle();
    }

    /** A tap on the shown notification's action with this title; false where there is none. */
    boolean tap(String title) {
        Notification notification = notification();
        // No notification, or one without actions, counts as no tap.
        if (notification == null || notification.actions == null) {
            return false;
        }
        for (Notification.Action action : notification.actions) {
            // Titles are matched exactly, e.g. "Pause" or "Play".
            if (title.equals(action.title.toString())) {
                // Delivers the pending intent's saved intent as a new service start, which is how
                // a tap reaches PlayerService here.
                startCommand(shadowOf(action.actionIntent).getSavedIntent());
                return true;
            }
        }
        return false;
    }

    /** A notification as "title / text [action]", or "none". */
    static String describe(Notification notification) {
        // Expects at least one action; title Genesis, text Chapter 1 and first action Pause give
        // "Genesis / Chapter 1 [Pause]".
        return notification == null ? "none" : notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " [" + notification.actions[0].title + "]";
    }

    /** The notification shown, or null. */
    Notification notification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notification id 1 is looked up.
        return shadowOf(manager).getNotification(1);
    }

    ShadowMediaPlayer player() {
        // Null until the service has created a player, so callers check before using the shadow.
        return service.mediaPlayer == null ? null : shadowOf(service.mediaPlayer);
    }

    /** Android closes the activity, then unbinds and destroys the service. */
    void close() {
        // Order follows Android's close: the activity first, then the service is unbound and
        // destroyed.
        activityController.destroy();
        serviceController.unbind().destroy();
        idle();
    }
}
