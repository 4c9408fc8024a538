// Stand-in for androidx.core.app.NotificationCompat (androidx.core:core, Android only): the builder
// calls the app makes, passed to the platform Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.content.Context

object NotificationCompat {
    const val PRIORITY_LOW = Notification.PRIORITY_LOW
    const val FOREGROUND_SERVICE_IMMEDIATE = Notification.FOREGROUND_SERVICE_IMMEDIATE

    class Builder(context: Context, channelId: String) {
        private val builder = Notification.Builder(context, channelId)
        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setOnlyAlertOnce(onlyAlertOnce: Boolean) = apply { builder.setOnlyAlertOnce(onlyAlertOnce) }
        @Suppress("DEPRECATION")
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        /**
         * Passed straight to the platform builder with no SDK check, unlike androidx, which
         * applies it only on Android 12 and up.
         */
        fun setForegroundServiceBehavior(behavior: Int) = apply { builder.setForegroundServiceBehavior(behavior) }
        fun setContentIntent(intent: android.app.PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun build(): Notification = builder.build()
    }
}
