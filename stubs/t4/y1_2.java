// Stand-in for ExoPlayer's MediaItem under the shrunk name that MediaService calls; it hands on to
// ExoPlayer's MediaItem.fromUri.
package t4;

import android.net.Uri;
import com.google.android.exoplayer2.MediaItem;

public class y1_2 {
    public static MediaItem d(Uri uri) { return MediaItem.fromUri(uri); }
}
