// Stand-in for ExoPlayer under the shrunk names that MediaService calls; a_2 is its builder. It
// hands on to ExoPlayer 2.19.1.
package t4;

import android.content.Context;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;

public class r3_2 {
    private final ExoPlayer player;

    r3_2(ExoPlayer player) {
        this.player = player;
    }

    /** Adds a listener. */
    public void F(f3_2.d_2 listener) {
        player.addListener(new Player.Listener() {
            @Override public void onMediaMetadataChanged(MediaMetadata metadata) { listener.Z(new d2_2(metadata)); }
            @Override public void onPlayerError(PlaybackException error) { listener.X(new b3_2(error)); }
            @Override public void onPlaybackStateChanged(int state) { listener.K(state); }
        });
    }

    public void G(MediaSource source) { player.setMediaSource(source); }
    public void U() { player.prepare(); }
    public void I() { player.stop(); }
    public void O() { player.clearMediaItems(); }
    public void release() { player.release(); }
    public void a(float volume) { player.setVolume(volume); }
    public boolean i() { return player.getPlayWhenReady(); }
    public void r(boolean playWhenReady) { player.setPlayWhenReady(playWhenReady); }

    /** The builder. */
    public static class a_2 {
        private final ExoPlayer.Builder builder;

        public a_2(Context context) { builder = new ExoPlayer.Builder(context); }
        public r3_2 a() { return new r3_2(builder.build()); }
    }
}
