/*
 * Converts home-screen domain objects (categories, category content, video modules, videos,
 * banners and guides) into immutable Compose UI models. CategoryContentData.toUiModel is the outer
 * step: its banners go through Banner.toUiModel, and its modules go through VideoModule.toUiModel,
 * which turns each video into a film with HomeVideo.toFilmUiModel. Videos and banners both build
 * their badges with toFilmBadgeTag, and banners take their color from bannerBadgeColorOrNull. None
 * of these functions keeps state, so they can be called in any order.
 */
package com.yy.myuko.shared.presentation.screen.main.home.mapper

import androidx.compose.ui.graphics.Color
import com.yy.myuko.core.ui.foundation.util.parseHexColor
import com.yy.myuko.core.ui.foundation.widgets.displayServerText
import com.yy.myuko.core.ui.foundation.widgets.displayServerTextOrNull
import com.yy.myuko.core.ui.foundation.widgets.isUrlLikeText
import com.yy.myuko.shared.domain.banner.model.Banner
import com.yy.myuko.shared.domain.category.model.Category
import com.yy.myuko.shared.domain.guide.model.Guide
import com.yy.myuko.shared.domain.home.model.CategoryContentData
import com.yy.myuko.shared.domain.home.model.HomeVideo
import com.yy.myuko.shared.domain.home.model.VideoModule
import com.yy.myuko.shared.domain.home.model.VideoModuleDisplayFields
import com.yy.myuko.shared.presentation.screen.main.home.model.BannerUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryContentUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.CategoryUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.GuideUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.VideoModuleDisplayFieldsUiModel
import com.yy.myuko.shared.presentation.screen.main.home.model.VideoModuleUiModel
import com.yy.myuko.shared.presentation.widget.film.FilmBadgeTag
import com.yy.myuko.shared.presentation.widget.film.FilmUiModel

// ---------------------------------------------------------------------------
//  结构化标签 → FilmBadgeTag
//
//  有 levelId 时为会员标，否则为普通标签；名称为空白或形如 URL 时不展示。
// ---------------------------------------------------------------------------

internal fun toFilmBadgeTag(id: String, name: String, levelId: String): FilmBadgeTag? {
    // The checks below and the stored name both use the trimmed text, so "  VIP " is shown as
    // "VIP".
    val trimmed = name.trim()
    // A blank or URL-like name gives no badge at all, even when levelId is set.
    if (trimmed.isBlank() || isUrlLikeText(trimmed)) return null
    // A non-blank levelId chooses the variant. For example, ("7", "Hot", "") gives Generic(id="7",
    // name="Hot"), while ("7", "Hot", "2") gives Member(levelId="2", name="Hot") and drops the id.
    return if (levelId.isNotBlank()) {
        FilmBadgeTag.Member(levelId = levelId, name = trimmed)
    } else {
        FilmBadgeTag.Generic(id = id, name = trimmed)
    }
}

/**
 * Only text fields go through displayServerText; ids, URLs and numbers pass unchanged. The badge
 * is null when badgeTag is missing or when toFilmBadgeTag rejects it.
 */
internal fun HomeVideo.toFilmUiModel(): FilmUiModel = FilmUiModel(
    // 服务端文本在此统一经 displayServerText 处理为展示文本。
    id = id,
    title = title.displayServerText(),
    subTitle = subTitle.displayServerText(),
    coverUrl = coverUrl,
    posterUrl = posterUrl,
    totalEpisodes = totalEpisodes,
    currentEpisodes = currentEpisodes,
    isFinished = isFinished,
    updateSchedule = updateSchedule.displayServerText(),
    customText = customText.displayServerText(),
    playCount = playCount,
    score = score,
    tags = tags.displayServerText(),
    badgeTag = badgeTag?.let { tag -> toFilmBadgeTag(tag.id, tag.name, tag.levelId) }
)

/**
 * Only the inner banners list is used, and bannersPending keeps its default of false. map keeps
 * the order of both lists.
 */
internal fun CategoryContentData.toUiModel(): CategoryContentUiModel =
    CategoryContentUiModel(
        categoryId = categoryId,
        banners = banners.banners.map { it.toUiModel() },
        videoModules = videoModules.map { it.toUiModel() }
    )

/**
 * The module name passes unchanged rather than through displayServerText. Videos become films in
 * the same order.
 */
internal fun VideoModule.toUiModel(): VideoModuleUiModel = VideoModuleUiModel(
    id = id,
    name = name,
    source = source,
    cover = cover,
    layout = layout,
    displayCount = displayCount,
    displayRows = displayRows,
    returnLimit = returnLimit,
    builtin = builtin,
    displayFields = displayFields.toUiModel(),
    boardTabs = boardTabs,
    films = videos.map { it.toFilmUiModel() }
)

internal fun VideoModuleDisplayFields.toUiModel(): VideoModuleDisplayFieldsUiModel =
    VideoModuleDisplayFieldsUiModel(
        title = title,
        episode = episode,
        badge = badge,
        rank = rank
    )

/**
 * Only an exactly empty icon becomes null; a whitespace-only icon is kept. The domain code field
 * becomes alias.
 */
internal fun Category.toUiModel(): CategoryUiModel = CategoryUiModel(
    id = id,
    name = name,
    alias = code,
    icon = icon.ifEmpty { null }
)

/** 服务端提供背景色时采用；缺失或解析失败时返回 null。 */
internal fun bannerBadgeColorOrNull(badgeColorToken: String?): Color? {
    // A missing token returns null before any parsing.
    val token = badgeColorToken ?: return null
    if (token.isBlank()) return null
    // parseHexColor is called only on a non-blank token.
    val color = parseHexColor(token)
    // A Color.Unspecified result is treated as no color and mapped to null, matching the nullable
    // badgeColor.
    return if (color != Color.Unspecified) color else null
}

/**
 * The subtitle uses displayServerTextOrNull, so it can be null. The badge follows the same rules
 * as video badges.
 */
internal fun Banner.toUiModel(): BannerUiModel = BannerUiModel(
    // 标题与副标题分别处理：副标题可能为 null。
    id = id,
    title = title.displayServerText(),
    imageUrl = imageUrl,
    linkType = linkType,
    linkId = linkId,
    linkUrl = linkUrl,
    subTitle = subTitle.displayServerTextOrNull(),
    badgeTag = badgeTag?.let { tag -> toFilmBadgeTag(tag.id, tag.name, tag.levelId) },
    badgeColor = bannerBadgeColorOrNull(badgeColor)
)

/**
 * Guide fields pass unchanged, with no server-text processing.
 */
internal fun Guide.toUiModel(): GuideUiModel = GuideUiModel(
    id = id,
    title = title,
    content = content,
    url = url,
    type = type
)
