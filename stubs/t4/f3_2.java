// Stand-in for ExoPlayer's Player under the shrunk names that MediaService calls: d_2 is its
// listener, whose methods do nothing unless overridden.
package t4;

public class f3_2 {
    public interface d_2 {
        default void Z(d2_2 mediaMetadata) {} // the media metadata changed
        default void X(b3_2 error) {} // playback failed
        default void K(int playbackState) {} // the playback state changed
    }
}
