/*
 * Maps a stored episode name and index to the label a history entry shows, or to null so that no
 * label is shown. The checks run in a fixed order: debug override, blank name, placeholder name,
 * season-and-episode pattern, bare number, and finally the trimmed name kept as it is.
 */
package com.yy.myuko.shared.presentation.screen.history

import com.yy.myuko.shared.presentation.screen.episode.model.EpisodeNameMockDebug

/**
 * Matches a bare number with optional 第 before it and 集 after it, so "第 7 集" captures "7".
 */
private val PLAIN_EPISODE_NAME =
    Regex("""^第?\s*(\d{1,5})\s*集?$""")

private val SEASON_EPISODE_NAME =
    Regex("""^第\s*(\d{1,3})\s*季\s*第\s*(\d{1,5})\s*集$""")

private val PLACEHOLDER_EPISODE_NAMES =
    setOf("播放", "立即播放", "正片", "全集", "全片", "完整版", "高清", "hd")

/**
 * 历史页只用【集】表达当前进度，不展示线路／播放源标签。
 */
internal fun historyEpisodeLabel(
    episodeName: String,
    episodeIndex: Int,
): HistoryEpisodeLabel? {
    if (EpisodeNameMockDebug.enabled()) {
        return HistoryEpisodeLabel.Named(EpisodeNameMockDebug.longName(episodeIndex))
    }
    val raw = episodeName.trim()
    if (raw.isEmpty()) {
        // A blank name with index 3 gives "03", while an index of 0 or less gives null.
        return episodeIndex
            .takeIf { it > 0 }
            ?.let { HistoryEpisodeLabel.Numbered(it.toString().padStart(2, '0')) }
    }
    if (raw.lowercase() in PLACEHOLDER_EPISODE_NAMES) {
        return null
    }

    // If the season or the episode is all zeros, the emptiness check fails and the code falls
    // through. The plain pattern then cannot match because of 季, so the raw text is returned as
    // Named.
    SEASON_EPISODE_NAME.matchEntire(raw)?.let { match ->
        val season = match.groupValues[1].trimStart('0')
        val episode = match.groupValues[2].trimStart('0')
        if (season.isNotEmpty() && episode.isNotEmpty()) {
            return HistoryEpisodeLabel.Named("第${season}季 第${episode}集")
        }
    }

    val numericEpisode = PLAIN_EPISODE_NAME.matchEntire(raw)
        ?.groupValues
        ?.get(1)
        ?.trimStart('0')
        .orEmpty()
    return if (numericEpisode.isNotEmpty()) {
        HistoryEpisodeLabel.Numbered(numericEpisode.padStart(2, '0'))
    } else {
        HistoryEpisodeLabel.Named(raw)
    }
}

/** 历史条目的集数文案：纯数字集号（两位补零）或原样展示的集名。 */
internal sealed interface HistoryEpisodeLabel {
    data class Numbered(val number: String) : HistoryEpisodeLabel

    data class Named(val name: String) : HistoryEpisodeLabel
}
