// Stand-in for Android's media-session system service, which Robolectric leaves a dummy proxy:
// a session's transport controls reach the callback that the session set, through the session's own
// callback stub, as the system service hands them on a device. Registered in robolectric.properties.
package host;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Process;

import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class MediaSessionService {
    private static final Map<MediaController, MediaSession> SESSIONS = new WeakHashMap<>();

    /** Registers each session under its own controller. */
    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject private MediaSession session;

        @Override
        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            SESSIONS.put(session.getController(), session);
        }
    }

    /** Hands play, pause and stop to the session behind the controller. */
    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject private MediaController.TransportControls controls;

        /**
         * Only play, pause and stop are handed on; a device hands every transport control to the
         * callback.
         */
        @Implementation
        protected void play() {
            dispatch("onPlay");
        }

        @Implementation
        protected void pause() {
            dispatch("onPause");
        }

        @Implementation
        protected void stop() {
            dispatch("onStop");
        }

        private void dispatch(String method) {
            MediaController controller = ReflectionHelpers.getField(controls, "this$0");
            MediaSession session = SESSIONS.get(controller);
            if (session == null) {
                return;
            }
            Object callbackStub = ReflectionHelpers.getField(session, "mCbStub");
            ReflectionHelpers.callInstanceMethod(callbackStub, method,
                    ClassParameter.from(String.class, controller.getPackageName()),
                    ClassParameter.from(int.class, Process.myPid()),
                    ClassParameter.from(int.class, Process.myUid()));
        }
    }
}
