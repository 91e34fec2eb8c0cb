/*
 * Stand-in for the Android support library's NotificationCompat: only its Builder, handed on to
 * the framework's android.app.Notification.Builder (channel id constructor, API 26+).
 */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    /** Chained setters, each handed on to the framework builder. */
    public static class Builder {
        private final Notification.Builder b;

        public Builder(Context context, String channelId) {
            // Unlike the support library's builder, which also works below API 26, this always
            // needs the framework's API 26 constructor.
            b = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) { b.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text) { b.setContentText(text); return this; }
        public Builder setCategory(String category) { b.setCategory(category); return this; }
        public Builder setSmallIcon(int icon) { b.setSmallIcon(icon); return this; }
        public Builder setTicker(CharSequence ticker) { b.setTicker(ticker); return this; }
        public Builder setOnlyAlertOnce(boolean only) { b.setOnlyAlertOnce(only); return this; }
        public Builder setOngoing(boolean ongoing) { b.setOngoing(ongoing); return this; }
        public Builder setShowWhen(boolean show) { b.setShowWhen(show); return this; }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            b.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return b.build();
        }
    }
}
