// Stand-in for the media library's MediaStyle under the shrunk names that MediaService calls; it
// hands on to the platform's Notification.MediaStyle.
package h1;

import android.app.Notification;
import android.media.session.MediaSession;

public class b_2 {
    public final Notification.MediaStyle style = new Notification.MediaStyle();

    /** Sets the session token. */
    public b_2 i(MediaSession.Token token) { style.setMediaSession(token); return this; }

    /** Sets the indices of the actions shown in the compact view. */
    public b_2 j(int... actions) { style.setShowActionsInCompactView(actions); return this; }
}
