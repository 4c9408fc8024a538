/*
 * Result kinds of a danmaku report submit; logTag splits camel case, so ServerRejected becomes
 * server_rejected.
 */
package com.yy.myuko.shared.presentation.screen.episode

/** 弹幕举报提交的结果种类。 */
enum class DanmakuReportFinishKind {
    Succeeded,
    Unconfirmed,
    Network,
    AuthExpired,
    RateLimited,
    ServerRejected,
    BodyDeclined,
    Other,
    ;

    /** 日志里的种类名（小写下划线）。 */
    val logTag: String
        get() = name.replace(Regex("(?<=[a-z])(?=[A-Z])"), "_").lowercase()
}
