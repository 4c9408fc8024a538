/*
 * Value types for what the cast media notification shows. The render gate compares whole
 * CastNotificationModel values for equality to decide whether to repost.
 */
package com.yy.myuko.application.cast

/** 投屏系统媒体通知的渲染模型，由 [CastSystemControlRenderGate.decide] 产出。 */
internal data class CastNotificationModel(
    val contentTitle: String,
    val contentText: String,
    val isPlaying: Boolean,
    val actions: List<CastNotificationAction>,
    val durationMillis: Long,
    val canPost: Boolean,
    val foregroundServiceRunning: Boolean,
)

/** 投屏通知上的按钮。 */
internal enum class CastNotificationAction {
    Previous,
    TogglePlayback,
    Next,
}
