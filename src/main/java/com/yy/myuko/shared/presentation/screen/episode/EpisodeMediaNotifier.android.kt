/*
 * Posts and cancels the app's single media-style notification for the episode, tied to the
 * episode's media session token under one fixed id. show reads the notification permission and
 * records it, creates the low-importance channel on API 26+, builds the buttons and then notifies;
 * cancel removes the notification. permissionChangedSinceShow compares the current permission with
 * the one recorded at the last show, so a caller can tell when to show again. The buttons fire
 * broadcasts limited to this package, and their request codes come from
 * episodeMediaActionRequestCode with the session id and a slot constant.
 */
package com.yy.myuko.shared.presentation.screen.episode

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.session.MediaSession
import android.os.Build

/**
 * The episode's media notification over its media session: title and episode name, with
 * previous, play/pause and next buttons. The buttons broadcast [previousAction], [toggleAction]
 * and [nextAction] to this app only; the screen's receiver acts on them.
 */
internal class EpisodeMediaNotifier(private val context: Context) {
    val toggleAction: String = "${context.packageName}.episode.media.TOGGLE"
    val nextAction: String = "${context.packageName}.episode.media.NEXT"
    val previousAction: String = "${context.packageName}.episode.media.PREVIOUS"

    /**
     * Null when the service is unavailable; then show returns early, cancel does nothing and
     * permissionChangedSinceShow stays false.
     */
    private val manager: NotificationManager? = context.getSystemService(NotificationManager::class.java)

    /** Whether notifications were allowed at the last [show]; null before the first one. */
    private var enabledAtShow: Boolean? = null

    fun show(
        token: MediaSession.Token,
        sessionId: Int,
        title: String?,
        subtitle: String?,
        playing: Boolean,
        hasNextEpisode: Boolean,
        hasPreviousEpisode: Boolean,
    ) {
        val manager = manager ?: return
        val enabled = manager.areNotificationsEnabled()
        // Recorded before the early return, so a show while notifications are disabled still sets
        // the baseline for permissionChangedSinceShow.
        enabledAtShow = enabled
        if (!enabled) return
        // Channels exist only from API 26; creating one with the same id again does not add a
        // second channel, so this can run on every show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "播放控制", NotificationManager.IMPORTANCE_LOW),
            )
        }
        // Previous, toggle, next: the order episodeCompactActionIndices counts them in.
        val actions = buildList {
            // Previous and next appear only when such an episode exists, so the list holds one to
            // three actions.
            if (hasPreviousEpisode) {
                add(action(android.R.drawable.ic_media_previous, "上一集", previousAction, sessionId, SLOT_PREVIOUS))
            }
            // The toggle is always present, and its icon and label name what a tap would do: pause
            // while playing, play otherwise.
            add(
                if (playing) {
                    action(android.R.drawable.ic_media_pause, "暂停", toggleAction, sessionId, SLOT_TOGGLE)
                } else {
                    action(android.R.drawable.ic_media_play, "播放", toggleAction, sessionId, SLOT_TOGGLE)
                },
            )
            if (hasNextEpisode) {
                add(action(android.R.drawable.ic_media_next, "下一集", nextAction, sessionId, SLOT_NEXT))
            }
        }
        // Falls back to an empty Intent when the package has no launch activity; SINGLE_TOP reuses
        // an activity already on top instead of stacking another.
        val launch = (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent())
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Before API 26 the builder takes no channel id, so the deprecated constructor is used
        // there.
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(context, CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION")
                Notification.Builder(context)
            }
        // Ongoing only while playing, so a paused notification can be swiped away; the body tap
        // reopens the app through the content slot's request code.
        val notification = builder
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(title.orEmpty())
            .setContentText(subtitle.orEmpty())
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    episodeMediaActionRequestCode(sessionId, SLOT_CONTENT),
                    launch,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .setOngoing(playing)
            .setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setActions(*actions.toTypedArray())
            .setStyle(
                Notification.MediaStyle()
                    .setMediaSession(token)
                    .setShowActionsInCompactView(*episodeCompactActionIndices(hasNextEpisode, hasPreviousEpisode)),
            )
            .build()
        // A failure while posting is swallowed, so show does not throw from notify.
        runCatching { manager.notify(NOTIFICATION_ID, notification) }
    }

    /**
     * Cancels by the fixed id, whichever session posted the notification.
     */
    fun cancel() {
        manager?.cancel(NOTIFICATION_ID)
    }

    /** True when notifications were allowed or forbidden since the last [show]. */
    fun permissionChangedSinceShow(): Boolean {
        // Before the first show there is no baseline, so nothing counts as changed.
        val shown = enabledAtShow ?: return false
        return manager?.areNotificationsEnabled()?.let { it != shown } == true
    }

    private fun action(icon: Int, label: String, broadcast: String, sessionId: Int, slot: Int): Notification.Action {
        // setPackage limits the broadcast to this app's receivers; FLAG_UPDATE_CURRENT lets a
        // later show refresh an existing intent with the same request code.
        val intent = PendingIntent.getBroadcast(
            context,
            episodeMediaActionRequestCode(sessionId, slot),
            Intent(broadcast).setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Action.Builder(Icon.createWithResource(context, icon), label, intent).build()
    }

    private companion object {
        const val CHANNEL_ID = "episode_playback"
        /**
         * One fixed id means each show replaces the notification posted before it rather than
         * adding another.
         */
        const val NOTIFICATION_ID = 42021
        /**
         * Slot numbers only feed the request codes; SLOT_CONTENT is the tap on the notification
         * body, not a button.
         */
        const val SLOT_TOGGLE = 0
        const val SLOT_NEXT = 1
        const val SLOT_PREVIOUS = 2
        const val SLOT_CONTENT = 3
    }
}
