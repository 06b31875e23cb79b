/*
 * Base for the tests: before each test it registers a 90-second source and builds a fresh App. It
 * offers helpers for playing that source, reading the player's state and counting position
 * messages.
 */
package com.selnetor.bible_companion;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** What the tests share: the app started and one known source. */
abstract class AppTestCase {
    static final String SOURCE = "http://localhost/genesis-1.mp3";
    static final String ACTIONS = "ru.selnetor.bc.audioplayer.";

    App app;

    @Before
    public void start() {
        App.media(SOURCE, 90);
        app = new App();
    }

    void play() {
        assertEquals("play", app.startStream(SOURCE, "Genesis", "Chapter 1"));
    }

    State state() {
        return app.player().getState();
    }

    long ticks() {
        return app.dart.stream().filter(message -> message.startsWith("audio.onCurrentPosition")).count();
    }
}
