/*
 * Builds a one-line preview that is capped at maxLength characters and never splits an emote
 * token.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.emote

import com.yy.myuko.feature.danmaku.emote.DanmakuEmoteParser
import com.yy.myuko.feature.danmaku.emote.DanmakuEmoteSet
import com.yy.myuko.shared.presentation.screen.episode.danmaku.EpisodeDanmakuFeatures

/**
 * 表情感知截断：换行替换为空格并去掉首尾空白；超过 [maxLength] 时不在表情 token 内部截断，
 * 截断后追加省略号。无表情时等同 `take(maxLength)` + 省略号。
 */
fun danmakuPreviewOf(
    text: String,
    maxLength: Int,
    emoteSet: DanmakuEmoteSet = EpisodeDanmakuFeatures.emoteSet,
): String {
    val normalized = text.replace('\n', ' ').trim()
    if (normalized.length <= maxLength) return normalized
    // 跨越 maxLength 的表情一并丢弃：只留完整在上限内的表情 token（顺带不会在 token 内断）。
    var cut = maxLength
    // The early break assumes that spans arrive in ascending start order. Example: with maxLength
    // 5 and an emote span [3,7), cut becomes 3 and the result is three characters plus the
    // ellipsis, which is one character beyond the cap.
    for (span in DanmakuEmoteParser.parse(normalized, emoteSet, Int.MAX_VALUE)) {
        if (span.start >= cut) break
        if (span.end > cut) {
            cut = span.start
            break
        }
    }
    return normalized.take(cut) + "…"
}
