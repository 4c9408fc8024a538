/*
 * Decides which of a video detail's style tags can be navigated. invoke needs at least one
 * collected candidate tag and a positive channel id, loads that channel's filter dimensions, and
 * passes the tags and dimensions to resolveConfiguredStyleTags. A missing input or a Left result
 * falls back to withTagNavigationDisabled. Tags are matched by their trimmed, lowercased name, so
 * case and surrounding spaces never prevent a match.
 */
package com.yy.myuko.shared.domain.video.usecase

import arrow.core.Either
import com.yy.myuko.core.platform.thisLogger
import com.yy.myuko.shared.domain.category.model.toPositiveCategoryIdOrNull
import com.yy.myuko.shared.domain.category.usecase.GetFilmFilterUseCase
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import com.yy.myuko.shared.domain.video.model.VideoStyleTagSource
import com.yy.myuko.shared.domain.category.model.FilterDimension
import com.yy.myuko.shared.domain.category.model.videoStyleFilterDimensionCodes
import com.yy.myuko.shared.domain.video.model.VideoStyleTag

/**
 * 解析详情页风格标签 UseCase。
 *
 * 频道筛选配置可用时，按配置解析候选标签；无候选标签、频道无效或配置加载失败时，关闭全部标签跳转。
 */
class ResolveVideoStyleTagsUseCase(
    private val getFilmFilterUseCase: GetFilmFilterUseCase,
) {
    private val logger = thisLogger()

    suspend operator fun invoke(players: VideoDetailWithPlayers): VideoDetailWithPlayers {
        val candidateTags = players.tags.filter { it.source == VideoStyleTagSource.CollectedCandidate }
        val channelId = players.categoryId.toPositiveCategoryIdOrNull()
        // Skipping the lookup here still turns off any navigation that was already set on ordinary
        // tags.
        if (candidateTags.isEmpty() || channelId == null) return withTagNavigationDisabled(players)

        return when (val result = getFilmFilterUseCase.invoke(channelId)) {
            is Either.Right -> players.copy(tags = resolveConfiguredStyleTags(players.tags, result.value))
            is Either.Left -> {
                logger.w { "频道筛选配置不可用，风格标签跳转已关闭: channelId=$channelId, error=${result.value.message}" }
                withTagNavigationDisabled(players)
            }
        }
    }
}

/**
 * Puts collected candidate tags that match a configured style filter option first,
 * marked navigable; every other tag follows as non-navigable. Configured filter
 * options without a collected candidate are not fabricated into tags.
 */
fun resolveConfiguredStyleTags(
    tags: List<VideoStyleTag>,
    dimensions: List<FilterDimension>,
): List<VideoStyleTag> {
    // associateBy keeps the last tag for each normalized name, so duplicate candidates such as
    // "Drama" and " drama" collapse to the later one.
    val candidatesByName = tags.asSequence()
        .filter { it.source == VideoStyleTagSource.CollectedCandidate }
        .associateBy { it.normalizedName() }

    // The order follows videoStyleFilterDimensionCodes first, then each dimension's option order.
    // Dimension codes are compared case-insensitively, and distinctBy drops a candidate that a
    // second option matches again.
    val navigable = videoStyleFilterDimensionCodes.asSequence()
        .flatMap { code ->
            dimensions.asSequence()
                .filter { dimension -> dimension.code.equals(code, ignoreCase = true) }
                .flatMap { it.options.asSequence() }
        }
        .mapNotNull { option -> candidatesByName[normalizedTagName(option.name)] }
        .distinctBy { it.normalizedName() }
        .map { it.copy(isNavigable = true) }
        .toList()

    val navigableKeys = navigable.asSequence().map { it.normalizedName() }.toSet()
    // Every remaining tag, whether ordinary or an unmatched candidate, has navigation forced off.
    // An ordinary tag that shares a normalized name with a navigable one is dropped.
    return navigable + tags.filterNot { it.normalizedName() in navigableKeys }.map {
        it.copy(isNavigable = false)
    }
}

private fun VideoStyleTag.normalizedName(): String = normalizedTagName(name)
private fun normalizedTagName(value: String): String = value.trim().lowercase()

/**
 * Returns [players] with navigation turned off on every tag; returns it unchanged
 * when no tag is navigable.
 */
internal fun withTagNavigationDisabled(players: VideoDetailWithPlayers): VideoDetailWithPlayers {
    val hasNavigableTags = players.tags.any { it.isNavigable }
    // Returning the same instance avoids a copy when nothing would change.
    if (!hasNavigableTags) return players
    return players.copy(tags = players.tags.map { it.copy(isNavigable = false) })
}
