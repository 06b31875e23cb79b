/*
 * Tests edge rules of the player as seen from the Dart side. These cover resume or pause with
 * nothing playing, a second startStream replacing the first, and the notification action tracking
 * the player. They also cover focus or call changes that must not restart a pause Dart asked for.
 * Each test starts from the shared App with the 90-second source and checks the player state, the
 * notification or the dart log.
 */
package com.selnetor.bible_companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** The rules and branches that the jobs rest on, each once. */
@RunWith(RobolectricTestRunner.class)
public class BranchesTest extends AppTestCase {
    @Test
    public void resumeBeforeAPreparedSourceAndPauseWhileNothingPlaysTellDartNothing() {
        // Before any startStream there is no player, yet resume still answers true and nothing
        // else reaches Dart.
        assertEquals(true, app.call("resumeStream", null));
        assertEquals(List.of("result true"), app.dart);

        // A 5000 ms preparation delay keeps this source in PREPARING, so the resume below must not
        // start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/slow.mp3"),
                new ShadowMediaPlayer.MediaInfo(90000, 5000));
        app.startStream("http://localhost/slow.mp3", "Genesis", "Chapter 3");
        // Cleared so only the messages from the resume below are checked.
        app.dart.clear();
        app.call("resumeStream", null);
        assertEquals(State.PREPARING, state());
        assertEquals(List.of("result true"), app.dart);
        assertEquals(true, app.call("pauseStream", null));
        // Pausing a player that is still preparing sends no pause event to Dart.
        assertFalse(app.dart.contains("audio.onPause true"));
    }

    @Test
    public void aSecondStartStreamReplacesTheSource() {
        play();
        App.media("http://localhost/genesis-2.mp3", 60);
        app.startStream("http://localhost/genesis-2.mp3", "Genesis", "Chapter 2");
        assertEquals(DataSource.toDataSource("http://localhost/genesis-2.mp3"), app.player().getDataSource());
        assertEquals(State.STARTED, state());
        assertEquals("Genesis / Chapter 2 [Pause]", App.describe(app.notification()));
    }

    @Test
    public void notificationActionFollowsThePlayerAndAStartWithNoActionChangesNothing() {
        play();
        assertEquals(ACTIONS + "ACTION_PAUSE", action(app.notification()));
        app.call("pauseStream", null);
        assertEquals(ACTIONS + "ACTION_PLAY", action(app.notification()));
        // Snapshot of all Dart has heard, to show that the bare start below adds nothing.
        List<String> heard = List.copyOf(app.dart);
        // An intent with no action must leave the paused player and its Play button as they were.
        app.startCommand(new Intent(app.context, PlayerService.class));
        assertEquals(State.PAUSED, state());
        assertEquals("Genesis / Chapter 1 [Play]", App.describe(app.notification()));
        assertEquals(heard, app.dart);
    }

    static String action(Notification notification) {
        return shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction();
    }

    @Test
    public void focusLossTellsDart() {
        play();
        app.focus(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.PAUSED, state());
        assertTrue(app.dart.contains("audio.onPause true"));
    }

    @Test
    public void focusGainAfterAPauseAskedByDartDoesNotPlay() {
        play();
        app.call("pauseStream", null);
        app.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.PAUSED, state());
    }

    @Test
    public void focusGainAfterDuckingRestoresFullVolume() {
        play();
        // Ducking lowers the volume; the gain afterwards must bring it back to 1.0 while playback
        // continues.
        app.focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        app.focus(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, state());
        assertEquals(1.0f, app.player().getLeftVolume(), 0f);
    }

    @Test
    public void aCallWhilePausedDoesNotStartThePlayerWhenItEnds() {
        play();
        app.call("pauseStream", null);
        // Offhook then idle: the end of the call must not start a player that Dart had paused
        // before the call.
        app.callState(TelephonyManager.CALL_STATE_OFFHOOK);
        app.callState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(State.PAUSED, state());
    }
}
