// Stand-in for ExoPlayer's Player under the shrunk names that MediaService calls: d_2 is its
// listener, whose methods do nothing unless overridden.
package t4;

public class f3_2 {
    public interface d_2 {
        /** The media metadata changed. */
        default void Z(d2_2 mediaMetadata) {}

        /** Playback failed. */
        default void X(b3_2 error) {}

        /** The playback state changed. */
        default void K(int playbackState) {}
    }
}
