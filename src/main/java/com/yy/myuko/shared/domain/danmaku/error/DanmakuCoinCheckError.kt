package com.yy.myuko.shared.domain.danmaku.error

/**
 * 弹幕金币检查的命名错误。
 *
 * [UserNotLoggedIn] 表示登录态已失效，应映射为登出态，而不是弹幕失败文案。
 */
sealed class DanmakuCoinCheckError(
    val message: String,
) {
    /** 暂时无法确认金币余额 */
    data class Unavailable(
        private val reason: String = "暂时无法确认金币余额",
    ) : DanmakuCoinCheckError(reason)

    /** 当前账号登录已失效 */
    data object UserNotLoggedIn : DanmakuCoinCheckError("登录状态已失效，请重新登录")

    /** 面向用户的失败原因或兜底文案，[detail] 保留原始描述 */
    data class Failed(
        private val reason: String = "弹幕暂时发不了，请稍后再试",
        val detail: String = reason,
    ) : DanmakuCoinCheckError(reason)
}
