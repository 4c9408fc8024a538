package com.yy.myuko.shared.presentation.screen.episode.component

import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.presentation.screen.episode.StuckLevel

/**
 * 中央浮层统一 UI 语义:同一时刻只能渲染一种中央状态。
 */
sealed interface CenterOverlayState {
    /** 加载中,携带卡顿等级。 */
    data class Loading(val stuckLevel: StuckLevel = StuckLevel.None) : CenterOverlayState

    /** 用户可见的可重试播放错误。 */
    data class PlaybackError(val message: String = "", val showSwitchSource: Boolean = false, val errorCode: String? = null) : CenterOverlayState

    /** 可重试可换线错误。 */
    data class SourceError(
        val message: String = "",
        val showSwitchSource: Boolean = false,
        val errorCode: String? = null,
        val lineBroken: Boolean = false,
        val offlineWait: Boolean = false,
    ) : CenterOverlayState

    /** 会员不足。 */
    data class VipRequired(val requiredLevel: MembershipLevel?) : CenterOverlayState

    /** 广告强求。 */
    data object AdRequired : CenterOverlayState

    /** 免费试用时长用完。 */
    data object TrialEnded : CenterOverlayState

    /** 不可用,携带提示与错误码。 */
    data class Unavailable(val message: String, val errorCode: String? = null) : CenterOverlayState

    /** 广告就绪等待。 */
    data object AdWaiting : CenterOverlayState

    /** 广告加载中。 */
    data object AdLoading : CenterOverlayState

    /** 缓冲/卡顿。 */
    data object Buffering : CenterOverlayState

    /** 暂停。 */
    data object Paused : CenterOverlayState

    /**
     * 非活动态:可带封面、开始播放按钮、返回按钮、待播放、试用结束与屏蔽错误信息。
     */
    data class Inactive(
        val coverUrl: String? = null,
        val showPlayButton: Boolean = false,
        val showBackButton: Boolean = false,
        val pendingPlay: Boolean = false,
        val trialEnded: Boolean = false,
        val blockedError: String? = null,
    ) : CenterOverlayState

    /** 正常播放,中央无浮层。 */
    data object Playing : CenterOverlayState
}
