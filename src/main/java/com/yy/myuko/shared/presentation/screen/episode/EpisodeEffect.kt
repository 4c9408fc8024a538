package com.yy.myuko.shared.presentation.screen.episode

import com.yy.myuko.shared.domain.report.ContentReportResult

/**
 * 剧集页副作用接口。
 */
sealed interface EpisodeEffect {
    /**
     * 引导用户浏览更多推荐内容。
     */
    data object BrowseRecommendations : EpisodeEffect

    /**
     * 返回上一页。
     */
    data object NavigateBack : EpisodeEffect

    /**
     * 分享当前视频：标题与带链接的分享文案。
     */
    data class Share(
        val title: String,
        val text: String,
    ) : EpisodeEffect

    /**
     * 清除指定集的置顶弹幕状态。
     */
    data class ClearPinnedDanmaku(
        val episodeName: String,
        val episodeNum: Int,
    ) : EpisodeEffect

    /**
     * 展示居中成功提示。
     */
    class ShowCenteredSuccessMessage(val message: String) : EpisodeEffect

    /**
     * 跳转到当前视频的投屏页面。
     */
    data class NavigateToCast(
        val sessionId: String,
        val videoUrl: String,
        val reselectDevice: Boolean = false,
    ) : EpisodeEffect

    /**
     * 切换沉浸横屏模式。
     */
    data class SetLandscapeMode(
        val enabled: Boolean,
    ) : EpisodeEffect

    /**
     * 设置系统栏是否显示。
     */
    data class SetSystemBarsVisible(
        val visible: Boolean,
    ) : EpisodeEffect

    /**
     * 打开播放器内弹幕输入浮层。
     */
    data class OpenDanmakuInput(
        val request: DanmakuInputRequest,
    ) : EpisodeEffect

    /**
     * 清除待处理的弹幕输入请求。
     */
    data class ClearPendingDanmakuInput(
        val request: DanmakuInputRequest,
    ) : EpisodeEffect

    /**
     * 弹幕举报处理完成。
     */
    data class DanmakuReportResolved(
        val accountId: String,
        val result: ContentReportResult,
    ) : EpisodeEffect

    /**
     * 展示一次性提示文案，可指定主题与是否为服务端原因。
     */
    data class ShowMessage(
        val message: String,
        val succeed: Boolean?,
        val topic: EpisodeMessageTopic = EpisodeMessageTopic.General,
        val serverReason: Boolean = false,
    ) : EpisodeEffect

    /**
     * 打开会员等级兑换弹窗。
     */
    data class ShowVipExchange(
        val preferredLevelId: String?,
    ) : EpisodeEffect

    /**
     * 展示弹幕扣金币前的余额不足提示。
     */
    data class ShowDanmakuCoinInsufficient(
        val message: String,
    ) : EpisodeEffect

    /**
     * 展示弹幕扣金币预检查失败。
     */
    data class ShowDanmakuCoinCheckFailure(
        val request: DanmakuInputRequest,
        val message: String,
    ) : EpisodeEffect

    /**
     * 展示弹幕扣金币预检查余额不足的提示。
     */
    data class ShowDanmakuCoinCheckInsufficient(
        val request: DanmakuInputRequest,
        val message: String,
    ) : EpisodeEffect
}
