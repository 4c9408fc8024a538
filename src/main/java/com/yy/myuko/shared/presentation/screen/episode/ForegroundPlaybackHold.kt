package com.yy.myuko.shared.presentation.screen.episode

/**
 * App 前后台栅栏：后台时把将要启动的播放 hold 并记下 episode tag；回前台时由
 * [onAppForegroundChanged] 取出 heldEpisodeTag。
 *
 * 所有状态由 [lock] 保护。
 */
internal class ForegroundPlaybackHold {

    private val lock = Any()
    // 默认视为前台。
    private var appForeground = true
    private var heldEpisodeTag: String? = null

    /** App 回前台（true）/ 进后台（false）。前台时返回挂起 episode 的 tag 供消费端恢复，否则 null。 */
    fun onAppForegroundChanged(foreground: Boolean): String? = synchronized(lock) {
        appForeground = foreground
        // Returning the tag does not clear it; confirmReleased or discard must do that.
        if (foreground) heldEpisodeTag else null
    }

    /**
     * 按前台状态判定是否启动播放；结果为 [PlaybackStartDecision.HoldUntilAppForeground] 时记下 [tag]。
     * 全程持 [lock]。
     */
    fun decideStart(
        tag: String,
        isVisible: Boolean,
        isReady: Boolean,
    ): PlaybackStartDecision = synchronized(lock) {
        val decision = decidePlaybackStart(
            appForeground,
            isVisible,
            isReady,
        )
        if (decision == PlaybackStartDecision.HoldUntilAppForeground) {
            // Only one tag is held, so a later hold replaces the earlier one.
            heldEpisodeTag = tag
        }
        decision
    }

    /**
     * 仅在前台且 [tag] 与挂起的 tag 匹配时清除 hold 并返回 true。全程持 [lock]。
     */
    fun confirmReleased(tag: String): Boolean = synchronized(lock) {
        // Release is refused while in background, so the hold survives until the app returns to
        // foreground.
        if (appForeground && heldEpisodeTag != null && heldEpisodeTag == tag) {
            heldEpisodeTag = null
            true
        } else {
            false
        }
    }

    /** 仅当用户暂停意图的 episode（tag 匹配）才清 hold；null 作通配。返回被清除的 tag，未清除则 null。持 [lock]。 */
    fun cancelByPauseIntent(tag: String?): String? = synchronized(lock) {
        val pending = heldEpisodeTag
        // A null tag clears whatever is held.
        if (pending != null && (tag == null || pending == tag)) {
            heldEpisodeTag = null
            pending
        } else {
            null
        }
    }

    /** 丢弃 [tag] 对应的 hold。全程持 [lock]。 */
    fun discard(tag: String) {
        synchronized(lock) { if (heldEpisodeTag == tag) heldEpisodeTag = null }
    }

    /** 锁内读取当前前后台状态。 */
    fun isAppForeground(): Boolean = synchronized(lock) { appForeground }
}
