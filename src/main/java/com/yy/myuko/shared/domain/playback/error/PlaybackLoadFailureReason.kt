/*
 * Load failure kinds, each pairing user text with a diagnostic code.
 */
package com.yy.myuko.shared.domain.playback.error

/**
 * 播放加载失败的归类：[reason] 是给用户看的文案，[diagnosticCode] 写入诊断上报。
 */
enum class PlaybackLoadFailureReason(val reason: String, val diagnosticCode: String) {
    PlaybackFailed("播放失败，请稍后重试", "playback_failed"),
    ScriptParse("播放源解析失败，请切换线路重试", "source_parse_failed"),
    SourceList("获取播放源失败，请稍后重试", "source_list_failed"),
    SourceNetwork("播放源连接失败，请检查网络后重试", "source_network_failed"),
    SourceNotFound("播放源不存在，请切换线路", "source_not_found");

    /**
     * Exact text match, so a message with extra spaces or other wording gives null.
     */
    companion object {
        /** 按文案反查；不是这些文案时为 null。 */
        fun fromMessage(message: String): PlaybackLoadFailureReason? = entries.firstOrNull { it.reason == message }
    }
}
