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
}
