// Stand-in for ExoPlayer's DefaultHttpDataSource under the shrunk names that MediaService calls;
// it hands on to ExoPlayer's DefaultHttpDataSource.Factory.
package q6;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

public class s_2 {
    public static class b_2 {
        /** The data source factory with the given user agent. */
        public DataSource.Factory e(String userAgent) {
            return new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
        }
    }
}
