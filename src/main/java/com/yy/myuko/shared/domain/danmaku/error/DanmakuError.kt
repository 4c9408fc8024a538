package com.yy.myuko.shared.domain.danmaku.error

import com.yy.myuko.business.base.error.GenericError

/**
 * 弹幕域的命名错误层级。
 */
sealed class DanmakuError(
    val message: String,
) {
    /** 未登录态 */
    data object UserNotLoggedIn : DanmakuError("请先登录后再发送弹幕")

    /** 429 限流 */
    data class RateLimited(
        private val retryAfterSeconds: Int,
    ) : DanmakuError("发送太频繁，请${retryAfterSeconds}秒后再试")

    /** 4210 金币不足 */
    data class CoinInsufficient(
        private val reason: String,
    ) : DanmakuError(reason)

    /** 4316/4317 皮肤不可用 */
    data class SkinNotAllowed(
        val code: String,
    ) : DanmakuError("该皮肤暂不可用")

    /** 弹幕加载失败 */
    data class LoadFailed(
        private val reason: String,
    ) : DanmakuError("加载弹幕失败：$reason")

    /** 弹幕内容为空 */
    data object EmptyContent : DanmakuError("弹幕内容不能为空")

    /** 弹幕内容超出长度上限 */
    data class ContentTooLong(
        private val maxLength: Int,
    ) : DanmakuError("弹幕内容不能超过${maxLength}字")

    /** 配置保存失败 */
    data class ConfigSaveFailed(
        private val reason: String,
    ) : DanmakuError("保存弹幕配置失败：$reason")

    /** 点赞失败 */
    data class LikeFailed(
        private val reason: String,
    ) : DanmakuError("点赞失败：$reason")

    /** 举报被服务端拒绝 */
    data class ReportRejected(
        val code: Int,
        val serverMessage: String,
    ) : DanmakuError("举报被拒绝：code=$code msg=$serverMessage")

    /** 举报网络错误 */
    data class ReportNetworkUnavailable(
        private val kind: String,
    ) : DanmakuError("举报网络失败：$kind")

    /** 举报响应解析失败 */
    data object ReportResponseUnreadable : DanmakuError("举报响应无法解析")

    /** 其他通用错误 */
    data class Generic(
        val error: GenericError,
    ) : DanmakuError(error.message)
}
