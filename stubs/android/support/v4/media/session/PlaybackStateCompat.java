// Stand-in for the support library's PlaybackStateCompat under the shrunk names that MediaService
// calls; it hands on to the platform's PlaybackState.
package android.support.v4.media.session;

import android.media.session.PlaybackState;

public class PlaybackStateCompat {
    public static final int STATE_STOPPED = PlaybackState.STATE_STOPPED;
    public static final int STATE_PAUSED = PlaybackState.STATE_PAUSED;
    public static final int STATE_PLAYING = PlaybackState.STATE_PLAYING;
    public static final long ACTION_STOP = PlaybackState.ACTION_STOP;
    public static final long ACTION_PAUSE = PlaybackState.ACTION_PAUSE;
    public static final long ACTION_PLAY = PlaybackState.ACTION_PLAY;

    final PlaybackState state;

    PlaybackStateCompat(PlaybackState state) {
        this.state = state;
    }

    /** The builder. */
    public static class d_2 {
        private final PlaybackState.Builder builder = new PlaybackState.Builder();

        public d_2 d(long actions) { builder.setActions(actions); return this; }
        public d_2 b(String action, String name, int icon) { builder.addCustomAction(action, name, icon); return this; }
        public d_2 i(int state, long position, float speed) { builder.setState(state, position, speed); return this; }
        public PlaybackStateCompat c() { return new PlaybackStateCompat(builder.build()); }
    }
}
