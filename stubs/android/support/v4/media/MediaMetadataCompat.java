// Stand-in for the support library's MediaMetadataCompat under the shrunk names that MediaService
// calls; it hands on to the platform's MediaMetadata.
package android.support.v4.media;

import android.media.MediaMetadata;

public class MediaMetadataCompat {
    public static final String METADATA_KEY_ARTIST = MediaMetadata.METADATA_KEY_ARTIST;
    public static final String METADATA_KEY_ALBUM_ART_URI = MediaMetadata.METADATA_KEY_ALBUM_ART_URI;
    public static final String METADATA_KEY_TITLE = MediaMetadata.METADATA_KEY_TITLE;

    public final MediaMetadata metadata;

    MediaMetadataCompat(MediaMetadata metadata) {
        this.metadata = metadata;
    }

    /** The builder. */
    public static class b_2 {
        private final MediaMetadata.Builder builder = new MediaMetadata.Builder();

        public b_2 e(String key, String value) { builder.putString(key, value); return this; }

        /** Builds the metadata. */
        public MediaMetadataCompat a() {
            return new MediaMetadataCompat(builder.build());
        }
    }
}
