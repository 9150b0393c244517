// Stand-in for ExoPlayer's ProgressiveMediaSource under the shrunk names that MediaService calls;
// it hands on to ExoPlayer's ProgressiveMediaSource.Factory.
package v5;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public class k0_2 {
    public static class b_2 {
        private final ProgressiveMediaSource.Factory factory;

        public b_2(DataSource.Factory dataSourceFactory) {
            factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }

        /** The source for the media item. */
        public MediaSource b(MediaItem item) {
            return factory.createMediaSource(item);
        }
    }
}
