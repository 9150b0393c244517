// Stand-in for ExoPlayer's MediaMetadata under the shrunk name that MediaService reads: s is the
// title and t the artist, as text or null.
package t4;

import com.google.android.exoplayer2.MediaMetadata;

public class d2_2 {
    public final String s;
    public final String t;

    d2_2(MediaMetadata metadata) {
        s = metadata.title == null ? null : metadata.title.toString();
        t = metadata.artist == null ? null : metadata.artist.toString();
    }
}
