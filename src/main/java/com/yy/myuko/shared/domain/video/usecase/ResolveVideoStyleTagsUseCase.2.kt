package com.yy.myuko.shared.domain.video.usecase

import com.yy.myuko.shared.domain.category.model.FilterDimension
import com.yy.myuko.shared.domain.category.model.videoStyleFilterDimensionCodes
import com.yy.myuko.shared.domain.video.model.VideoDetailWithPlayers
import com.yy.myuko.shared.domain.video.model.VideoStyleTag
import com.yy.myuko.shared.domain.video.model.VideoStyleTagSource

/**
 * Puts collected candidate tags that match a configured style filter option first,
 * marked navigable; every other tag follows as non-navigable. Configured filter
 * options without a collected candidate are not fabricated into tags.
 */
fun resolveConfiguredStyleTags(
    tags: List<VideoStyleTag>,
    dimensions: List<FilterDimension>,
): List<VideoStyleTag> {
    // A repeated normalized name keeps the last candidate; only collected candidates can become
    // navigable.
    val candidatesByName = tags.asSequence()
        .filter { it.source == VideoStyleTagSource.CollectedCandidate }
        .associateBy { it.normalizedName() }

    // Order follows the dimension codes, then each dimension's options; an option repeated across
    // dimensions keeps its first position.
    val navigable = videoStyleFilterDimensionCodes.asSequence()
        .flatMap { code ->
            dimensions.asSequence()
                .filter { dimension -> dimension.code.equals(code, ignoreCase = true) }
                .flatMap { it.options.asSequence() }
        }
        .mapNotNull { option -> candidatesByName[normalizedTagName(option.name)] }
        .distinctBy { it.normalizedName() }
        .map { it.copy(navigable = true) }
        .toList()

    val navigableKeys = navigable.asSequence().map { it.normalizedName() }.toSet()
    // Any tag sharing a navigable name is dropped, including non-candidates, so that name appears
    // only once; the rest keep input order.
    return navigable + tags.filterNot { it.normalizedName() in navigableKeys }.map {
        it.copy(navigable = false)
    }
}

private fun VideoStyleTag.normalizedName(): String = normalizedTagName(name)
/**
 * Example: " Drama " becomes "drama".
 */
private fun normalizedTagName(value: String): String = value.trim().lowercase()

/**
 * Returns [players] with navigation turned off on every tag; returns it unchanged
 * when no tag is navigable.
 */
internal fun withTagNavigationDisabled(players: VideoDetailWithPlayers): VideoDetailWithPlayers {
    val hasNavigableTags = players.tags.any { it.navigable }
    if (!hasNavigableTags) return players
    return players.copy(tags = players.tags.map { it.copy(navigable = false) })
}
