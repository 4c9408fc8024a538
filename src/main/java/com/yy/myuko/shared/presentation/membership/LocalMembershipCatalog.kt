package com.yy.myuko.shared.presentation.membership

import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember

import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.domain.playback.model.PlaybackMembershipRequirement
import com.yy.myuko.shared.domain.playback.model.resolveRequiredLevel

/**
 * Presentation-side membership providers. The catalog is threaded through
 * the compose tree as a composition local; it is null until provided.
 */

val LocalMembershipCatalog = compositionLocalOf<MembershipCatalog?> { null }

/**
 * Prefers the backend `badgeText` over the raw tier name; null when both
 * are blank.
 */
fun MembershipLevel.displayMembershipLabel(): String? {
    // Trimmed so a whitespace-only badge falls through to the tier name.
    val badge = badgeText.trim()
    if (badge.isNotEmpty()) return badge
    val name = name.trim()
    return name.ifEmpty { null }
}

/** Badge label of the first paid level in the catalog, or null. */
@Composable
fun rememberEntryMembershipLabel(): String? {
    val catalog = LocalMembershipCatalog.current
    return remember(catalog) {
        // Uses the same badge-then-name rule as displayMembershipLabel, on whichever level
        // paidLevels lists first. Null when there is no catalog or no paid level.
        catalog?.paidLevels()?.firstOrNull()?.let { level ->
            val badge = level.badgeText.trim()
            badge.ifEmpty { level.name.trim() }.takeIf { it.isNotEmpty() }
        }
    }
}

/**
 * Resolves the member's current [MembershipLevel]. Null when the id is
 * absent or not present in the catalog.
 */
@Composable
fun rememberMemberLevel(levelId: String?): MembershipLevel? {
    val catalog = LocalMembershipCatalog.current
    // Blank ids collapse to null, so "", " " and null share one remembered key and findById never
    // receives a blank string.
    val safeId = levelId?.takeIf { it.isNotBlank() }
    return remember(catalog, safeId) {
        catalog?.findById(safeId)
    }
}

/**
 * Resolves the level required for a quality option, optionally using an
 * explicit minimum level id.
 */
@Composable
fun rememberQualityMembershipLevel(
    qualityCode: String,
    explicitMinimumLevelId: String?,
): MembershipLevel? {
    val catalog = LocalMembershipCatalog.current
    // The catalog is a key, so a result computed while the catalog is still null is recomputed
    // once it is provided.
    return remember(catalog, qualityCode, explicitMinimumLevelId) {
        catalog?.resolveQualityLevel(qualityCode, explicitMinimumLevelId)
    }
}

/**
 * Resolves a `PlaybackMembershipRequirement` to a concrete `MembershipLevel`.
 * Null when no catalog is provided.
 */
@Composable
fun rememberRequiredMembershipLevel(
    requirement: PlaybackMembershipRequirement,
): MembershipLevel? {
    val catalog = LocalMembershipCatalog.current
    return remember(catalog, requirement) {
        catalog?.let { resolveRequiredLevel(it, requirement) }
    }
}
