package com.yy.myuko.shared.domain.playback

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.playback.model.VideoQuality

private val qualityCapDebugLogger = logger("QualityCapDebug")

/**
 * 调试：命中目标集时把可选画质只留 720p。
 *
 * 目标写法：
 *  - `all`   所有集；
 *  - 逗号分隔的集号  仅命中的集。
 */
internal object QualityCapDebug {
    private val CAP_QUALITY = VideoQuality("720p")

    /**
     * 若 [episode] 命中 [readProperty] 给出的目标，把 [qualities] 只留 720p；
     * 读取失败/未命中/无 720p → 原样返回。用 sameCodeAs 归一匹配。
     */
    fun apply(
        qualities: List<VideoQuality>,
        episode: Int,
        readProperty: () -> String?,
    ): List<VideoQuality> {
        // If readProperty throws, spec becomes null, so no episode is targeted and the list is
        // returned unchanged.
        val spec = runCatching { readProperty() }.getOrNull()
        if (!targets(spec, episode)) return qualities
        // Every entry that matches 720p is kept, so the result can hold more than one.
        val capped = qualities.filter { it.sameCodeAs(CAP_QUALITY) }
        // before/after(code 逗号串) → 看清 qualities 返回内容及 720p cap 是否生效。
        val before = qualities.joinToString(",", "[", "]") { it.code }
        // If there is no 720p option, the full list is kept so the menu is never left empty.
        return if (capped.isNotEmpty()) {
            qualityCapDebugLogger.i { "QUALITYCAP ep=$episode before=$before after=${capped.joinToString(",", "[", "]") { it.code }}" }
            capped
        } else {
            qualityCapDebugLogger.i { "QUALITYCAP ep=$episode before=$before after=$before no_720p" }
            qualities
        }
    }

    /**
     * [spec] 为 `all` 或 逗号分隔集号、含 [episode] → true；
     * 空/未匹配 → false。集号按整数归一比较(`01`==`1`)。
     */
    fun targets(spec: String?, episode: Int): Boolean {
        // A null spec becomes [""], which matches nothing. "ALL" and " 3 " still match after
        // lowercasing and trimming.
        val entries = (spec ?: "").split(',').map { it.trim().lowercase() }
        return entries.any { it == "all" || it.toIntOrNull() == episode }
    }
}
