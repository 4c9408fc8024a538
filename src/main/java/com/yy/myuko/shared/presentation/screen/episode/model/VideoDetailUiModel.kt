/*
 * Holds the ready-to-display state of one video's detail screen and derives text from it on each
 * read. The default player follows the order of availablePlayerCodes. The info line is built by
 * buildMetaText from category, year, area, language and type names. The episode label prefers
 * custom text, then the update schedule, then a count-based fallback.
 */
package com.yy.myuko.shared.presentation.screen.episode.model

import com.yy.myuko.shared.domain.video.model.VideoSeason
import com.yy.myuko.shared.presentation.widget.film.FilmBadgeTag
import com.yy.myuko.shared.presentation.widget.film.isBlankOrBareUpdateTo

data class VideoDetailUiModel(
    val id: String,
    val title: String,
    val subTitle: String,
    val isHot: Boolean,
    val isRecommend: Boolean,
    val isExclusive: Boolean,
    val coverUrl: String,
    val posterUrl: String,
    val description: String,
    val tags: List<EpisodeTagUiModel>,
    val badgeTag: FilmBadgeTag? = null,
    val formattedScore: String,
    val scoreValue: Float,
    val totalEpisodes: Int,
    val availablePlayerCodes: List<String>,
    val hasMultiplePlayers: Boolean,
    val alias: String = "",
    val currentEpisodes: Int = 0,
    val isFinished: Boolean = false,
    val categoryId: String = "",
    val categoryName: String = "",
    val typeNames: List<String> = emptyList(),
    val area: String = "",
    val language: String = "",
    val year: Int = 0,
    val director: String = "",
    val actors: String = "",
    val updateSchedule: String = "",
    val playCount: Long = 0L,
    val collectCount: Long = 0L,
    val scoreCount: Long = 0L,
    val quality: String = "",
    val keywords: String = "",
    val playerCodeToName: Map<String, String> = emptyMap(),
    val localOnlyPlayerCodes: Set<String> = emptySet(),
    /** 播放器 Map：key=playerCode。*/
    val playerCodeToPreload: Map<String, Int> = emptyMap(),
    val shareCount: Int = 0,
    val customText: String = "",
    /**
     * 默认画面比例，可为 null。
     */
    val defaultAspectRatio: String? = null,
    val seasons: List<VideoSeason> = emptyList(),
    val episodeCountsUnknown: Boolean = false,
) {
    /**
     * The first code in the list is the default; it is null when no players are listed.
     */
    val defaultPlayerCode: String?
        get() = availablePlayerCodes.firstOrNull()

    val hasAvailablePlayers: Boolean
        get() = availablePlayerCodes.isNotEmpty()

    /** 组装"分类/年份/地区/语言/类型名1·类型名2..."，跳过空字段。
     * 类型名 join 成一个 item。 */
    val metaText: String
        get() = buildMetaText(typeNames)

    /**
     * 去重后的 metaText：与 buildMetaText 一致，但剔除 [typeNames] 中与 [tags] 同名的项
     * （按 trim + lowercase 匹配）。避免影片信息行与标签行出现重复。
     */
    val metaTextWithoutDuplicatedTags: String
        get() {
            // Both sides use trim plus lowercase, so a tag named "Action" removes a type name "
            // action "; if every type is removed, the types part is left out entirely.
            val tagNameSet = tags.mapTo(LinkedHashSet()) { it.name.trim().lowercase() }
            val filtered = typeNames.filter { it.trim().lowercase() !in tagNameSet }
            return buildMetaText(filtered)
        }

    /**
     * 集数显示文案规则：
     * - 播出中（未完结）：`更新至Y集`
     * - 已完结：`共Y集`
     * 当 [customText] 有效时优先显示自定义文案，其次为 [updateSchedule]。
     */
    fun episodeStatusText(displayCount: Int = totalEpisodes): String {
        // 集数未知：返回空串
        if (episodeCountsUnknown) return ""
        // customText / updateSchedule 为空或仅为 "更新至" 时视为无效，退化走 Y 集数规则
        val effectiveCustom = customText.takeIf { !it.isBlankOrBareUpdateTo() }
        val effectiveSchedule = updateSchedule.takeIf { !it.isBlankOrBareUpdateTo() }
        val text = when {
            effectiveCustom != null -> effectiveCustom
            effectiveSchedule != null -> effectiveSchedule
            else -> {
                // Fallback example with displayCount 12: a finished video gives 共12集, otherwise
                // the text is 更新至12集.
                val yText = isFinished
                yText.let { "${if (it) "共" else "更新至"}${displayCount}集" }
            }
        }
        return text
    }

    /**
     * Parts are added in a fixed order: category, year, area, language, then types; addIfNotBlank
     * skips null, empty or whitespace-only values and stores the trimmed text.
     */
    private fun buildMetaText(types: List<String>): String {
        val parts = mutableListOf<String>()
        fun addIfNotBlank(value: String?) {
            val trimmed = value?.trim()?.takeIf { it.isNotBlank() } ?: return
            parts += trimmed
        }
        addIfNotBlank(categoryName)
        // A year of 0 (the default) or any negative value is left out.
        year.takeIf { it > 0 }?.let { parts += it.toString() }
        addIfNotBlank(area)
        addIfNotBlank(language)
        // All types form one part joined by '·', so the dedup below compares that joined string as
        // a whole, not each name.
        types.takeIf { it.isNotEmpty() }?.let { parts += it.joinToString("·") }
        // 跨字段同名去重：保留首次出现，key 用 trim + lowercase 归一化，原值保留
        val seen = HashSet<String>()
        // Keeps the first occurrence of each part with its original text; e.g. category "Anime"
        // and area "anime" produce only "Anime", while no parts at all yield an empty string.
        return parts.filter { seen.add(it.trim().lowercase()) }.joinToString("/")
    }

}
