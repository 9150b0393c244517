// Stand-in for ExoPlayer's PlaybackException under the shrunk name that MediaService's listener
// is given.
package t4;

import com.google.android.exoplayer2.PlaybackException;

public class b3_2 extends PlaybackException {
    b3_2(PlaybackException error) {
        super(error.getMessage(), error.getCause(), error.errorCode);
    }
}
