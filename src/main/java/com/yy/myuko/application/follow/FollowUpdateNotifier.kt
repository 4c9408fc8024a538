/*
 * Posts the follow-update notification under one fixed id, so each post replaces the previous one.
 * notify returns early for an empty list, a missing manager or disabled notifications. Tapping the
 * notification opens the app's launch intent, which carries a detail deep link only when there is
 * exactly one update.
 */
package com.yy.myuko.application.follow

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.yy.myuko.shared.domain.follow.FollowUpdate
import push.PushManager

/** 追更更新的系统通知：一条更新直达该视频，多条时打开应用。 */
object FollowUpdateNotifier {
    private const val CHANNEL_ID = "follow_update"
    private const val NOTIFICATION_ID = 42011

    /**
     * With one update, the text names the video and its episode. With more, e.g. five, it shows
     * the count 5 and names only the first three.
     */
    fun text(updates: List<FollowUpdate>): String = updates.singleOrNull()
        ?.let { "《${it.videoName}》更新到第 ${it.currentEpisodes} 集" }
        ?: "${updates.size} 部追更有更新：" + updates.take(3).joinToString("、") { "《${it.videoName}》" }

    fun notify(context: Context, updates: List<FollowUpdate>) {
        if (updates.isEmpty()) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        if (!manager.areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "追更提醒", NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
        val launch = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        updates.singleOrNull()?.let { launch.putExtra(PushManager.EXTRA_LINK, "myuko://detail/${it.targetId}") }
        // FLAG_UPDATE_CURRENT with a fixed request code makes each new post overwrite the previous
        // intent's extras.
        val tap = PendingIntent.getActivity(
            context, NOTIFICATION_ID, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_more)
            .setContentTitle("追更更新")
            .setContentText(text(updates))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        runCatching { manager.notify(NOTIFICATION_ID, notification) }
    }
}
