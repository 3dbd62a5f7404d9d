/*
 * Stand-in for androidx.core's NotificationCompat, which no registry here serves. It has only the
 * members AlarmController calls and hands each of them on to android.app.Notification.Builder, so
 * the built notification carries every value that was set.
 */
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.net.Uri

@Suppress("DEPRECATION")
object NotificationCompat {
    const val PRIORITY_HIGH = Notification.PRIORITY_HIGH
    const val PRIORITY_MAX = Notification.PRIORITY_MAX
    const val CATEGORY_ALARM = Notification.CATEGORY_ALARM
    const val VISIBILITY_PUBLIC = Notification.VISIBILITY_PUBLIC

    class Builder(context: Context, channelId: String) {
        /**
         * Notification.Builder(context, channelId) exists only from API 26, so this stub needs API
         * 26 or later, unlike NotificationCompat.Builder, which takes a channel id on older
         * versions too and ignores it there.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setAutoCancel(autoCancel: Boolean) = apply { builder.setAutoCancel(autoCancel) }
        fun setPriority(priority: Int) = apply { builder.setPriority(priority) }
        fun setCategory(category: String?) = apply { builder.setCategory(category) }
        fun setVisibility(visibility: Int) = apply { builder.setVisibility(visibility) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setSound(sound: Uri?, streamType: Int) = apply { builder.setSound(sound, streamType) }
        fun setFullScreenIntent(intent: PendingIntent?, highPriority: Boolean) =
            apply { builder.setFullScreenIntent(intent, highPriority) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }
        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) =
            apply { builder.addAction(icon, title, intent) }
        fun build(): Notification = builder.build()
    }
}
