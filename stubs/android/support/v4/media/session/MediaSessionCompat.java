// Stand-in for the support library's MediaSessionCompat under the shrunk names that MediaService
// calls; it hands on to the platform's MediaSession.
package android.support.v4.media.session;

import android.app.PendingIntent;
import android.content.Context;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;

public class MediaSessionCompat {
    private final MediaSession session;

    public MediaSessionCompat(Context context, String tag) {
        session = new MediaSession(context, tag);
    }

    public void h(b_2 callback) { session.setCallback(callback.callback); }
    public void s(PendingIntent intent) { session.setSessionActivity(intent); }

    public void n(PlaybackStateCompat state) { session.setPlaybackState(state.state); }
    public void m(MediaMetadataCompat metadata) { session.setMetadata(metadata == null ? null : metadata.metadata); }
    public MediaSession.Token c() { return session.getSessionToken(); }
    public void f() { session.release(); }

    /** The session callback: each platform call reaches the method named after it. */
    public static class b_2 {
        final MediaSession.Callback callback = new MediaSession.Callback() {
            @Override public void onCustomAction(String action, Bundle extras) { e(action, extras); }
            @Override public void onPause() { h(); }
            @Override public void onStop() { C(); }
            @Override public void onPlay() { i(); }
            @Override public void onPlayFromSearch(String query, Bundle extras) { k(query, extras); }
            @Override public void onCommand(String command, Bundle extras, ResultReceiver cb) { d(command, extras, cb); }
        };

        public void e(String action, Bundle extras) {} // a custom action
        public void h() {} // pause
        public void C() {} // stop
        public void i() {} // play
        public void k(String query, Bundle extras) {} // play from a search
        public void d(String command, Bundle extras, ResultReceiver cb) {} // a command
    }
}
