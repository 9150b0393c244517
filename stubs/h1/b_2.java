// Stand-in for the media library's MediaStyle under the shrunk names that MediaService calls; it
// hands on to the platform's Notification.MediaStyle.
package h1;

import android.app.Notification;
import android.media.session.MediaSession;

public class b_2 {
    public final Notification.MediaStyle style = new Notification.MediaStyle();

    public b_2 i(MediaSession.Token token) { style.setMediaSession(token); return this; }
    public b_2 j(int... actions) { style.setShowActionsInCompactView(actions); return this; }
}
