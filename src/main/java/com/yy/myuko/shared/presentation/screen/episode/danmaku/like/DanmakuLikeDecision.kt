/*
 * Names each possible result of checking a danmaku like or unlike before any request goes out.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.like

/** 弹幕点赞/取消点赞的预检结果；只有 [Allowed] 才发请求。 */
enum class DanmakuLikeDecision {
    Allowed,
    NotFound,
    Self,
    AlreadyLiked,
    NotLiked,
    InFlight,
    Unconfirmed,
    UnlikeUnavailable,
}
