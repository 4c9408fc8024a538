/*
 * Builds the season (part) features of the episode screen from the seasons list in the video
 * detail. It produces season tab models, finds the next part, builds a season-switch load action,
 * filters related films and reads a season number from a search keyword. Every lookup finds the
 * current part by matching videoId against that seasons list. getSeasonTabs hands the state's
 * detail to the pure seasonTabs. parseSeasonNoFromKeyword tries the keyword patterns in order, and
 * chineseNumberToInt handles captures that are not digits.
 */
package com.yy.myuko.shared.presentation.screen.episode.season

import com.yy.myuko.shared.domain.video.model.VideoSeason
import com.yy.myuko.shared.presentation.screen.episode.EpisodeAction
import com.yy.myuko.shared.presentation.screen.episode.EpisodeState
import com.yy.myuko.shared.presentation.screen.episode.PlaybackState
import com.yy.myuko.shared.presentation.screen.episode.activePlayerCode
import com.yy.myuko.shared.presentation.screen.episode.videoDetailData
import com.yy.myuko.shared.presentation.screen.episode.model.VideoDetailUiModel
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

/** 关键词正则：按顺序匹配，第 1 个分组为季号（见 [parseSeasonNoFromKeyword]）。 */
private val SeasonKeywordPatterns: List<Regex> = listOf(
    // 第1季 / 第一季 / 第2季（可带空格）
    Regex("第\\s*([0-9]{1,3}|[一二两三四五六七八九十]{1,3})\\s*[季部]"),
    // s1 / s01 / season 2：前面不能是字母，后面不能再跟数字
    Regex("(?:^|[^a-z])s(?:eason)?\\s*([0-9]{1,3})(?![0-9])", RegexOption.IGNORE_CASE),
)

/**
 * 中文数字（一/二/两/三/四/五/六/七/八/九/十/二十/十一…）转 int；不识别返回 null。
 *
 * 支持 1..99 的常见中文写法。覆盖以上字符集合 + 典型形式，不做完整的中文数字库。
 */
private fun chineseNumberToInt(s: String): Int? {
    // Digit values only; both '二' and '两' map to 2.
    val map = mapOf(
        '一' to 1, '二' to 2, '两' to 2, '三' to 3,
        '四' to 4, '五' to 5, '六' to 6, '七' to 7,
        '八' to 8, '九' to 9,
    )
    if (s.isEmpty()) return null
    // Where '十' sits picks the form: absent means a single digit, first means 1X, and later means
    // X十 or X十Y.
    val tenIdx = s.indexOf('十')
    return when {
        // 一位数：二 / 七 / 九
        tenIdx < 0 -> when (s.length) {
            // Only one character is accepted, so "七" gives 7 while "二三" gives null.
            1 -> map[s[0]]
            else -> null
        }
        // 十X：十二、十一；无前缀时前缀也取 1
        tenIdx == 0 -> {
            val tail = when (s.length) {
                1 -> 0 // 恰为 `十`
                // For example, "十二" gives a tail of 2, so the result is 12. A second '十' is not in
                // the map and returns null.
                2 -> map[s[1]] ?: return null
                else -> return null
            }
            10 + tail
        }
        // X十、X十Y
        else -> {
            // The prefix before '十' must be exactly one mapped digit. For "二十三" the tens value is
            // 2.
            val tens = map[s.substring(0, tenIdx).singleOrNull() ?: return null] ?: return null
            val units = when (s.length - tenIdx) {
                1 -> 0
                // Continuing "二十三": units is 3, giving 23. "二十" gives 20, and "九十九" gives the
                // largest value, 99.
                2 -> map[s[s.length - 1]] ?: return null
                else -> return null
            }
            tens * 10 + units
        }
    }
}

/** 季 tab 列表（少于 2 部时为空）。 */
internal fun EpisodeState.getSeasonTabs(): List<SeasonTabUiModel> {
    // Outside the Active state there is no current id, so no tab is marked selected.
    return seasonTabs(
        detail = videoDetailData,
        currentVideoId = (this as? EpisodeState.Active)?.videoId,
    )
}

/** 为切换到所选季生成 [EpisodeAction.Load]（锁当前播放器）；已是当前部或所选季不在列表中时返回 null。 */
internal fun EpisodeState.Active.seasonSwitchLoadOrNull(
    action: EpisodeAction.SelectSeason,
): EpisodeAction.Load? {
    // Choosing the part that is already playing triggers no load.
    if (action.videoId == videoId) return null
    val detail = videoDetailData
    // A missing detail or an id that is not in the list both return null.
    val target = detail?.seasons
        ?.firstOrNull { it.videoId == action.videoId }
        ?: return null
    // The series route id keeps the existing one. If none is set, the current videoId becomes the
    // route.
    return EpisodeAction.Load(
        videoId = target.videoId,
        startEpisode = if (action.startFromFirstEpisode) 1 else null,
        // 锁当前播放器
        lockPlayerCode = activePlayerCode,
        // 从第 1 集起播或当前正在播放时自动播放；否则保持暂停。
        autoPlay = action.startFromFirstEpisode ||
            this.playback is PlaybackState.Playing,
        seriesRouteVideoId = seriesRouteVideoId ?: videoId,
    )
}

/**
 * 下一季（部）：按 [EpisodeState.Active.videoId] 在 [VideoDetailUiModel.seasons] 中定位当前部，取其后一部。
 * 仅 1 部、找不到当前部或已是末部时返回 null。
 */
internal fun EpisodeState.Active.nextSeasonOrNull(): VideoSeason? {
    val detail = videoDetailData
    val seasons = detail?.seasons ?: return null
    if (seasons.size < 2) return null
    // A videoId that is not in the list gives -1, which is rejected below.
    val idx = seasons.indexOfFirst { it.videoId == videoId }
    if (idx < 0) return null
    // When the current part is last, idx + 1 is out of range and getOrNull yields null.
    return seasons.getOrNull(idx + 1)
}

/**
 * 排除同系列部：去掉 id 出现在 [model] 季列表中的项，避免与季 tab 重复。
 */
internal fun List<FilmUiModel>.excludingSeasonsOf(
    model: VideoDetailUiModel?,
): List<FilmUiModel> {
    val seasons = model?.seasons.orEmpty()
    // Returns the same list instance when there is nothing to filter.
    if (seasons.isEmpty() || isEmpty()) return this
    val seasonIds = seasons.mapTo(HashSet()) { it.videoId }
    return filterNot { it.id in seasonIds }
}

/**
 * 从关键词中提取季号（如「第一季」「S2」），识别不到返回 null。
 */
internal fun parseSeasonNoFromKeyword(keyword: String): Int? {
    for (regex in SeasonKeywordPatterns) {
        // The first pattern whose capture gives a positive number wins. "第二季" captures "二", which
        // is not an Int, so the Chinese parse gives 2. "S02" gives 2.
        val match = regex.find(keyword) ?: continue
        val raw = match.groupValues.getOrNull(1) ?: continue
        val number = raw.toIntOrNull() ?: chineseNumberToInt(raw)
        // Zero or an unparsable capture falls through to the next pattern.
        if (number != null && number > 0) return number
    }
    return null
}

/** Load 未带系列路由 id 时，沿用同一视频的当前 Active 中的 [EpisodeState.Active.seriesRouteVideoId]。 */
internal fun retainedSeriesRouteVideoId(
    load: EpisodeAction.Load,
    active: EpisodeState.Active?,
): String? =
    load.seriesRouteVideoId
        ?: active?.takeIf { it.videoId == load.videoId }?.seriesRouteVideoId

/** 纯计算：季 tab 列表（允许 detail 暂未到达）。 */
internal fun seasonTabs(
    detail: VideoDetailUiModel?,
    currentVideoId: String?,
): List<SeasonTabUiModel> {
    val seasons = detail?.seasons.orEmpty()
    // Fewer than two parts means no tabs, which matches EpisodeSeasonsHost.isVisible.
    if (seasons.size < 2) return emptyList()
    return seasons.map { s ->
        SeasonTabUiModel(
            videoId = s.videoId,
            label = s.label,
            isSelected = s.videoId == currentVideoId,
            isUpdating = s.isUpdating,
            subText = when {
                // Priority order is updating, then total, then current, then empty. With total 0
                // and current 12, the text is "共12集".
                s.isUpdating -> "更新中"
                s.totalEpisodes > 0 -> "共${s.totalEpisodes}集"
                s.currentEpisodes > 0 -> "共${s.currentEpisodes}集"
                else -> ""
            },
        )
    }
}
