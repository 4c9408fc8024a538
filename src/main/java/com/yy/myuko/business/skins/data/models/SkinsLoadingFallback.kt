/*
 * Fills missing or blank skin sections from a fallback template: withBundledLoadingFallback merges
 * each section, delegating loading, player and bottom-bar merging to the private helpers.
 * Navigation item ids are canonicalized first so alternative spellings match.
 */
package com.yy.myuko.business.skins.data.models

/** Maps the alternative spellings of the new-film navigation item id to "new_film". */
internal fun canonicalNavigationItemId(id: String): String =
    when (id) {
        "newFilm", "new-film" -> "new_film"
        else -> id
    }

/** True when the image value is the literal word "none" (trimmed, case-insensitive). */
fun isSkinsImageNone(url: String?): Boolean =
    url?.trim()?.equals("none", ignoreCase = true) == true

/**
 * Order is primary items first, then unmatched fallback items; e.g. primary ids [home, newFilm]
 * and fallback [home, new-film, me] give [home, new_film, me].
 */
private fun BottomBarSkins.mergeBottomBar(fallback: BottomBarSkins): BottomBarSkins {
    // With duplicate canonical ids, associateBy keeps the last fallback item.
    val fb = fallback.navigationItems.associateBy { canonicalNavigationItemId(it.itemId) }
    val canonical = navigationItems.map { item ->
        val canon = canonicalNavigationItemId(item.itemId)
        // Copies only when the id actually changes spelling.
        if (canon == item.itemId) item else item.copy(itemId = canon)
    }
    val coveredIds = canonical.mapTo(HashSet()) { it.itemId }
    val primary = canonical.map { item ->
        var merged = item
        // A blank icon makes the whole matching fallback item replace the primary item, not just
        // its icon; only the canonical id is kept.
        if (merged.iconUrl.isBlank()) {
            fb[merged.itemId]?.let { merged = it.copy(itemId = merged.itemId) }
        }
        merged
    }
    val extras = fallback.navigationItems.filter {
        canonicalNavigationItemId(it.itemId) !in coveredIds
    }
    val mergedItems = primary + extras
    return copy(
        background = background.ifBlank { fallback.background },
        navigationItems = mergedItems,
    )
}

/**
 * Null sections pass through; otherwise each field falls back individually when null.
 */
private fun mergeLoading(primary: LoadingSkins?, fallback: LoadingSkins?): LoadingSkins? {
    if (fallback == null) return primary
    if (primary == null) return fallback
    return LoadingSkins(
        page = primary.page ?: fallback.page,
        search = primary.search ?: fallback.search,
        refresh = primary.refresh ?: fallback.refresh,
    )
}

/**
 * Icon and animation move as a pair: if the primary has either, it is kept unchanged.
 */
private fun mergePlayer(primary: PlayerSkins?, fallback: PlayerSkins?): PlayerSkins? {
    if (fallback == null) return primary
    if (primary == null) return fallback
    val ldHas = !primary.loadingAnimation.isNullOrBlank()
    if (ldHas || primary.loadingIcon.isNotBlank()) return primary
    return primary.copy(
        loadingIcon = fallback.loadingIcon,
        loadingAnimation = fallback.loadingAnimation,
    )
}

/**
 * For each top-level section that is missing or "empty" in [this], substitutes from [fallbackTemplate].
 * Returns [this] itself when nothing changes.
 */
fun SkinsConfig.withBundledLoadingFallback(fallbackTemplate: SkinsConfig?): SkinsConfig {
    // A null or identical template leaves nothing to merge.
    val f = fallbackTemplate ?: return this
    if (f === this) return this
    // home is replaced wholesale when its background is blank; me, secondaryPage and task fall
    // back when null or blank, possibly to null.
    val merged = copy(
        loading = mergeLoading(loading, f.loading),
        player = mergePlayer(player, f.player),
        home = if (home.background.isBlank()) f.home else home,
        bottomBar = bottomBar.mergeBottomBar(f.bottomBar),
        me = me?.takeIf { it.background.isNotBlank() } ?: f.me,
        secondaryPage = secondaryPage?.takeIf { it.background.isNotBlank() } ?: f.secondaryPage,
        task = task?.takeIf { it.background.isNotBlank() } ?: f.task,
    )
    // Structural equality lets callers detect "unchanged" by reference.
    return if (merged == this) this else merged
}
