package com.yy.myuko.shared.domain.video.error

import com.yy.myuko.business.base.error.DomainError
import com.yy.myuko.business.base.error.GenericError
import com.yy.myuko.business.base.error.isServiceBusy
import com.yy.myuko.business.base.error.toGenericError
import com.yy.myuko.business.base.error.friendlyLoadErrorMessage

/**
 * 模块：Video Domain
 * 功能：定义视频相关业务错误的契约基类。
 *
 * 核心逻辑：
 * 1. 内置通用错误 Generic，包装 GenericError。
 * 2. LoadFailed 表示视频详情加载失败，可标记是否为不可恢复的失败。
 * 3. 收敛 Video 模块专属错误类型，包括 VideoNotFound、VipOnly 与 NoAvailablePlayers。
 */
sealed class VideoError(val message: String) {
    /**
     * 通用桥接错误。
     */
    data class Generic(val error: GenericError) : VideoError(error.message)

    /**
     * 详情加载失败。
     */
    data class LoadFailed(
        val reason: String,
        /** 标记为不可恢复（永久失败） */
        val notTransient: Boolean = false
    ) : VideoError("加载视频详情失败：$reason")

    /**
     * 未找到对应 ID 的视频。
     *
     * @param videoId 请求的视频 ID
     * @param confirmedByServer 是否由服务端确认不存在。false 表示仅凭本地判断。
     */
    data class VideoNotFound(val videoId: String, val confirmedByServer: Boolean) : VideoError("视频ID: $videoId 不存在")

    /**
     * VIP 专属内容错误。
     *
     * @param contentType VIP 内容类型（例如："剧集"、"电影"、"节目" 等）。
     */
    data class VipOnly(private val contentType: String) : VideoError("该${contentType}为 VIP 专属，请先开通会员")

    /**
     * 无可用播放源。
     */
    data object NoAvailablePlayers : VideoError("暂无可用播放源")
}

fun DomainError.toVideoError(): VideoError = VideoError.Generic(toGenericError())

/**
 * 可重试的远端失败：断网、超时、DNS、TLS 或服务繁忙（429/5xx）的通用错误，以及未标记为永久的加载失败。
 */
fun VideoError.isTransientRemoteFailure(): Boolean = when (this) {
    is VideoError.Generic -> error is GenericError.Network.NoConnection ||
        error == GenericError.Network.Timeout ||
        error == GenericError.Network.DNS ||
        error == GenericError.Network.SSL ||
        error.isServiceBusy()
    is VideoError.LoadFailed -> !notTransient
    else -> false
}

/** The server itself answered that the video does not exist. */
fun VideoError.isConfirmedNotFound(): Boolean = this is VideoError.VideoNotFound && confirmedByServer

val VideoError.isConfirmedNotFound: Boolean
    @JvmName("isConfirmedNotFoundValue") get() = isConfirmedNotFound()

/** 网络层失败（断网、超时、DNS、TLS 等通用网络错误）。 */
fun VideoError.isNetworkFailure(): Boolean = this is VideoError.Generic && error is GenericError.Network

/** 给 UI 用的文案：通用网络错误走通用加载失败文案，其余直接返回 [VideoError.message]。 */
fun VideoError.toFriendlyMessage(): String =
    if (this is VideoError.Generic && error is GenericError.Network) error.friendlyLoadErrorMessage() else message
