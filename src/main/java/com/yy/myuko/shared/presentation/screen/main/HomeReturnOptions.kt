/*
 * Holds five boolean switches for returning to the home screen, built by parsing a text of flag
 * tokens. Unrecognised tokens are ignored, and any switch whose token is absent keeps its default.
 */
package com.yy.myuko.shared.presentation.screen.main

data class HomeReturnOptions(
    val keepHomeTabAlive: Boolean = true,
    val skeletonDuringNavReturn: Boolean = true,
    val sharedElementOnDemand: Boolean = true,
    val tabAnimateOnAdjacent: Boolean = false,
    val libraryShimmerLimited: Boolean = true,
) {
    companion object {
        /**
         * Parsing null gives an empty token set, so current holds every default and is computed
         * once, on first access.
         */
        val current: HomeReturnOptions by lazy { parse(null) }

        // Flags are separated by commas or spaces; "off" only disables keep-alive and the skeleton.
        fun parse(raw: String?): HomeReturnOptions {
            // Tokens are trimmed, lowercased and deduplicated, so "NoKeep, ,TabAnimate" yields
            // {nokeep, tabanimate}, which gives keepHomeTabAlive false and tabAnimateOnAdjacent
            // true.
            val tokens = (raw ?: "")
                .split(',', ' ')
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }
                .toSet()
            val offKeep = tokens.contains("off") || tokens.contains("nokeep")
            val offSkeleton = tokens.contains("off") || tokens.contains("noskeleton")
            val offSharedLazy = tokens.contains("nosharedlazy")
            val onTabAnimate = tokens.contains("tabanimate")
            val offLibShimmer = tokens.contains("libshimmer")
            return HomeReturnOptions(
                keepHomeTabAlive = !offKeep,
                skeletonDuringNavReturn = !offSkeleton,
                sharedElementOnDemand = !offSharedLazy,
                tabAnimateOnAdjacent = onTabAnimate,
                libraryShimmerLimited = !offLibShimmer,
            )
        }
    }
}
