/*
 * Runs a text script against the app and prints what happens after each step. It reads the file
 * named by the script system property, or example.script, then builds an App. Each line goes to
 * step, which maps the line's first field to one App driver. After each readable step, report
 * prints the new dart messages, the player's state and the notification. A step that cannot be
 * read or that throws is printed and skipped, so one bad line does not end the run; at the end the
 * app is closed and reported once more.
 */
package com.selnetor.bible_companion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Android launches the app under Robolectric, and this plays the Dart interface's part,
 * one script step a line, fields split by '|'. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamExample {
    /**
     * Script names of focus changes and call states mapped to Android's constants, so "focus|LOSS"
     * becomes AUDIOFOCUS_LOSS.
     */
    private static final Map<String, Integer> FOCUS = new HashMap<>();
    private static final Map<String, Integer> CALLS = new HashMap<>();

    static {
        FOCUS.put("LOSS", AudioManager.AUDIOFOCUS_LOSS);
        FOCUS.put("LOSS_TRANSIENT", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        FOCUS.put("LOSS_TRANSIENT_CAN_DUCK", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        FOCUS.put("GAIN", AudioManager.AUDIOFOCUS_GAIN);
        CALLS.put("RINGING", TelephonyManager.CALL_STATE_RINGING);
        CALLS.put("OFFHOOK", TelephonyManager.CALL_STATE_OFFHOOK);
        CALLS.put("IDLE", TelephonyManager.CALL_STATE_IDLE);
    }

    private App app;
    /**
     * Index of the first dart message not yet printed, so each report shows only what arrived
     * since the previous one.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        List<String> steps = Files.readAllLines(Paths.get(System.getProperty("script", "example.script")));
        app = new App();
        report("start");
        System.out.println("  MainActivity bound to PlayerService: " + app.activity.mBound);
        for (String line : steps) {
            // Blank lines and lines starting with # are script comments.
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            try {
                // The pipe is escaped because split takes a regex; "wait|2.5" gives the fields
                // wait and 2.5.
                if (!step(line.split("\\|"))) {
                    System.out.println("?? cannot read step, skipped: " + line);
                    continue;
                }
            } catch (RuntimeException e) {
                System.out.println("?? step failed, skipped: " + line + " (" + e + ")");
                continue;
            }
            report(line);
        }
        app.close();
        report("closing");
    }

    private boolean step(String[] f) {
        switch (f[0]) {
            case "media":
                // media|source|seconds registers a duration, e.g. 60 seconds stored as 60000 ms.
                App.media(f[1], Integer.parseInt(f[2]));
                return true;
            case "startStream":
                app.startStream(f[1], f[2], f[3]);
                return true;
            case "pauseStream":
            case "resumeStream":
            case "stopStream":
                app.call(f[0], null);
                return true;
            case "seekStream":
                app.call(f[0], Double.parseDouble(f[1]));
                return true;
            case "wait":
                app.letPass(Double.parseDouble(f[1]));
                return true;
            case "focus":
                // An unknown name makes the step unreadable rather than passing a wrong constant.
                if (!FOCUS.containsKey(f[1])) {
                    return false;
                }
                app.focus(FOCUS.get(f[1]));
                return true;
            case "call":
                if (!CALLS.containsKey(f[1])) {
                    return false;
                }
                app.callState(CALLS.get(f[1]));
                return true;
            case "unplug":
                app.unplug();
                return true;
            case "tap":
                // False when the shown notification has no action with that title.
                return app.tap(f[1]);
            case "service":
                // The second field is used as the intent action verbatim, e.g. the notification's
                // play, pause or stop action names.
                app.startCommand(new Intent(app.context, PlayerService.class).setAction(f[1]));
                return true;
            default:
                return false;
        }
    }

    /** What Dart heard since the last report, then the player's state and the notification shown. */
    private void report(String step) {
        System.out.println("> " + step);
        for (; printed < app.dart.size(); printed++) {
            System.out.println("  dart: " + app.dart.get(printed));
        }
        ShadowMediaPlayer player = app.player();
        // With no player yet this reads none; otherwise it gives the state, position/duration and
        // left volume, e.g. "STARTED 3000/90000 ms, volume 1.0".
        String state = player == null ? "none" : player.getState() + " " + app.service.mediaPlayer.getCurrentPosition()
                + "/" + app.service.mediaPlayer.getDuration() + " ms, volume " + player.getLeftVolume();
        System.out.println("  player: " + state + "; notification: " + App.describe(app.notification())
                + (shadowOf(app.service).isStoppedBySelf() ? "; service stopped itself" : ""));
    }
}
