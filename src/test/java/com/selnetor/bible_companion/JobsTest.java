/*
 * Checks each job of the app end to end, from the activity starting and binding the service to
 * closing. Every test drives the app only through App's events and reads results from Robolectric
 * shadows and the dart log. Most begin with play(), which starts the shared 90-second source and
 * expects the answer "play".
 */
package com.selnetor.bible_companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** One test a job of JOBS.md, through the app as Android and the Dart interface join it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppTestCase {
    @Test
    public void appStartStartsAndBindsTheServiceAndSetsTheChannelHandler() {
        // The activity must start the service explicitly, not only bind it, and keep the very
        // instance the test built.
        assertEquals(PlayerService.class.getName(),
                shadowOf(app.activity).getNextStartedService().getComponent().getClassName());
        assertSame(app.service, ReflectionHelpers.getField(app.activity, "mService"));
        assertTrue(app.activity.mBound);
        // An answer of true shows a handler is set on the channel; with none, callFromDart throws.
        assertEquals(true, app.call("pauseStream", null));
    }

    @Test
    public void startStreamPlaysTheSourceInTheForeground() {
        // The shadow player throws this IOException when this source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/missing.mp3"), new IOException("gone"));
        // Even then startStream answers "play"; the failure shows only as the service stopping
        // itself.
        assertEquals("play", app.startStream("http://localhost/missing.mp3", "Genesis", "Chapter 9"));
        assertTrue("a source that can't be set stops the service", shadowOf(app.service).isStoppedBySelf());

        // The known source is then played on the same service.
        play();
        assertEquals(State.STARTED, state());
        assertEquals(DataSource.toDataSource(SOURCE), app.player().getDataSource());
        // The 90 seconds registered in start() arrive at Dart as 90000 ms.
        assertTrue(app.dart.contains("playerDuration 90000"));
        assertTrue(app.dart.contains("audio.onPlay true"));
        Notification shown = shadowOf(app.service).getLastForegroundNotification();
        assertEquals("Genesis / Chapter 1 [Pause]", App.describe(shown));
        assertFalse(shadowOf(app.service).isForegroundStopped());
        assertTrue("Android 12 refuses a pending intent with no mutability flag",
                shadowOf(shown.contentIntent).isImmutable() && shadowOf(shown.actions[0].actionIntent).isImmutable());
    }

    @Test
    public void progressReachesDartEverySecond() {
        play();
        // Three seconds at one tick a second give exactly 3 position messages, the last at 3000
        // ms.
        app.letPass(3);
        assertEquals(3, ticks());
        assertTrue(app.dart.contains("audio.onDuration 90000"));
        assertTrue(app.dart.contains("audio.onCurrentPosition 3000"));

        // Only created, not fully set up, so the startStream below reaches this activity at an
        // earlier point than in App; progress must still reach its listener.
        MainActivity early = Robolectric.buildActivity(MainActivity.class).create().get();
        BinaryMessenger messenger = early.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        List<String> heard = new ArrayList<>();
        messenger.setDartListener((channel, method, arguments) -> heard.add(method));
        messenger.callFromDart(App.CHANNEL, "startStream", Map.of("source", SOURCE,
                "data", Map.of("title", "Genesis", "subtitle", "Chapter 1")), result -> { });
        // Two seconds allow at least one position message on this second activity's channel.
        app.letPass(2);
        assertTrue("a stream started before the binding arrives", heard.contains("audio.onCurrentPosition"));
    }

    @Test
    public void pauseStreamPausesAndStopsProgress() {
        play();
        assertEquals(true, app.call("pauseStream", null));
        assertTrue(app.dart.contains("audio.onPauseStream "));
        assertTrue(app.dart.contains("audio.onPause true"));
        assertEquals(State.PAUSED, state());
        assertEquals("Genesis / Chapter 1 [Play]", App.describe(app.notification()));
        // Tick count right after pausing; two more seconds must not add to it.
        long ticks = ticks();
        app.letPass(2);
        assertEquals(ticks, ticks());
    }

    @Test
    public void resumeStreamPlaysAgainAndResumesProgress() {
        play();
        app.call("pauseStream", null);
        assertEquals(true, app.call("resumeStream", null));
        assertEquals(State.STARTED, state());
        assertTrue(app.dart.contains("audio.onResume true"));
        long ticks = ticks();
        app.letPass(2);
        // Resumed playback ticks once a second again: 2 seconds give 2 more ticks.
        assertEquals(ticks + 2, ticks());
    }

    @Test
    public void seekStreamGoesToWholeSeconds() {
        play();
        // 42.8 seconds is cut to whole seconds, landing at 42000 ms rather than 42800.
        assertEquals(true, app.call("seekStream", 42.8));
        assertEquals(42000, app.service.mediaPlayer.getCurrentPosition());
    }

    @Test
    public void stopStreamStopsThePlayerAndTheForeground() {
        play();
        assertEquals("stop", app.call("stopStream", null));
        assertTrue(app.dart.contains("audio.onStopStream "));
        assertEquals(State.STOPPED, state());
        assertTrue(shadowOf(app.service).isForegroundStopped());
        assertNull(app.notification());
        // A Play action intent after stop must neither restart the stopped player nor report a
        // resume to Dart.
        app.startCommand(new Intent(app.context, PlayerService.class).setAction(ACTIONS + "ACTION_PLAY"));
        assertEquals("a stopped player is not started again", State.STOPPED, state());
        assertFalse(app.dart.contains("audio.onResume true"));
    }

    @Test
    public void endOfTrackTellsDartAndRewinds() {
        // A 2-second track; 3 seconds of looper time carry it past its end.
        App.media("http://localhost/short.mp3", 2);
        app.startStream("http://localhost/short.mp3", "Genesis", "Chapter 2");
        app.letPass(3);
        assertTrue(app.dart.contains("audio.onComplete true"));
        assertEquals("Genesis / Chapter 2 [Play]", App.describe(app.notification()));
        // After completion the position is back at 0.
        assertEquals(0, app.service.mediaPlayer.getCurrentPosition());
        // Completion is also sent as an app-wide broadcast under its own action.
        assertTrue(shadowOf(app.context).getBroadcastIntents().stream()
                .anyMatch(intent -> "ru.selnetor.bc.complete".equals(intent.getAction())));
    }

    @Test
    public void notificationButtonsPauseResumeAndStop() {
        play();
        assertTrue(app.tap("Pause"));
        assertEquals(State.PAUSED, state());
        assertTrue(app.tap("Play"));
        assertEquals(State.STARTED, state());
        // Stop comes as a raw intent with the stop action; it must remove the notification and
        // have the service stop itself.
        app.startCommand(new Intent(app.context, PlayerService.class).setAction(ACTIONS + "ACTION_STOP"));
        assertNull(app.notification());
        assertTrue(shadowOf(app.service).isStoppedBySelf());
    }

    @Test
    public void audioFocusLossPausesAndGainPlaysAgain() {
        play();
        // Ducking keeps playing at 0.1 volume; a transient loss then pauses, and gain resumes with
        // the Pause button shown again.
        app.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, app.player().getLeftVolume(), 0f);
        assertEquals(State.STARTED, state());
        app.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, state());
        app.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, state());
        assertEquals("Genesis / Chapter 1 [Pause]", App.describe(app.notification()));
    }

    @Test
    public void phoneCallPausesAndIdleResumes() {
        play();
        // Ringing pauses; going back to idle resumes, since this pause came from the call.
        app.callState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(State.PAUSED, state());
        app.callState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(State.STARTED, state());
    }

    @Test
    public void headphonesUnpluggedPauses() {
        play();
        app.unplug();
        assertEquals(State.PAUSED, state());
    }

    @Test
    public void closingStopsAndReleasesEverything() {
        play();
        // Destroying only the activity must unbind its one connection, have the service stop
        // itself and end the ticks.
        app.activityController.destroy();
        assertEquals(1, shadowOf(app.context).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app.service).isStoppedBySelf());
        long ticks = ticks();
        app.letPass(2);
        assertEquals(ticks, ticks());

        // Kept so that, after the unbind, the test can check that this session no longer drives
        // the player.
        MediaSession released = ReflectionHelpers.getField(app.service, "mediaSession");
        app.serviceController.unbind();
        assertNull(app.notification());
        // A pause through the old session's controls must be ignored, so the player stays STARTED.
        released.getController().getTransportControls().pause();
        assertEquals("a released session hands on no button", State.STARTED, state());
        // A new start with the pause action still pauses, through a new session.
        app.startCommand(new Intent(app.context, PlayerService.class).setAction(ACTIONS + "ACTION_PAUSE"));
        assertEquals("a new start makes a new session", State.PAUSED, state());

        // Destroying the service must end the player, abandon focus with the service as listener,
        // stop phone-state listening and leave no receivers registered.
        app.serviceController.destroy();
        assertEquals(State.END, state());
        AudioManager audioManager = (AudioManager) app.context.getSystemService(Context.AUDIO_SERVICE);
        assertSame(app.service, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        TelephonyManager telephonyManager = (TelephonyManager) app.context.getSystemService(Context.TELEPHONY_SERVICE);
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephonyManager).getEventFlags());
        assertTrue(shadowOf(app.context).getRegisteredReceivers().isEmpty());

        // A service bound and destroyed without ever playing must close without throwing.
        Robolectric.buildService(PlayerService.class).create().bind().unbind().destroy();
    }
}
