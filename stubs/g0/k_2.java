// Stand-in for the support library's NotificationCompat under the shrunk names that MediaService
// calls: a_2 is an action, a_3 its builder, e_2 the notification builder. It hands on to the
// platform's Notification.Builder and Notification.Action.Builder.
package g0;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;

public class k_2 {
    public static class a_2 {
        final Notification.Action action;

        a_2(Notification.Action action) {
            this.action = action;
        }

        public static class a_3 {
            private final Notification.Action.Builder builder;

            @SuppressWarnings("deprecation")
            public a_3(int icon, CharSequence title, PendingIntent intent) {
                builder = new Notification.Action.Builder(icon, title, intent);
            }

            public a_2 a() { return new a_2(builder.build()); }
        }
    }

    public static class e_2 {
        private final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public e_2 x(h1.b_2 style) { builder.setStyle(style.style); return this; }
        public e_2 b(a_2 action) { builder.addAction(action.action); return this; }
        public e_2 j(CharSequence title) { builder.setContentTitle(title); return this; }
        public e_2 v(int icon) { builder.setSmallIcon(icon); return this; }
        public e_2 g(String channelId) { builder.setChannelId(channelId); return this; }
        public e_2 i(PendingIntent intent) { builder.setContentIntent(intent); return this; }
        @SuppressWarnings("deprecation")
        public e_2 w(Uri sound) { builder.setSound(sound); return this; }
        public Notification c() { return builder.build(); }
    }
}
