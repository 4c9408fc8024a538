/*
 * Holds ten boolean switches for home scrolling, each true only when its own token appears in the
 * parsed text; a null or empty text leaves every switch false.
 */
package com.yy.myuko.shared.presentation.screen.main

data class HomeScrollOptions(
    val noFadeIn: Boolean = false,
    val fadeModulateAlpha: Boolean = false,
    val cacheWindow: Boolean = false,
    val noCategoryPrewarm: Boolean = false,
    private val paginationByColumns: Boolean = false,
    private val noCardMask: Boolean = false,
    val exposureByVisibility: Boolean = false,
    val cacheWindowWide: Boolean = false,
    val noTextPrewarm: Boolean = false,
    val noCacheWindow: Boolean = false,
) {
    companion object {
        /**
         * Parsing null yields all-false options, evaluated once on first access.
         */
        val current: HomeScrollOptions by lazy { parse(null) }

        fun parse(raw: String?): HomeScrollOptions {
            // Splitting on commas or spaces, then trimming, lowercasing and dropping empties,
            // makes matching case-insensitive and exact, so "CacheWin2" sets only cacheWindowWide,
            // not cacheWindow.
            val tokens = (raw ?: "")
                .split(',', ' ')
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }
                .toSet()
            // Two of these switches are private, so they can be read only inside this class.
            return HomeScrollOptions(
                noFadeIn = tokens.contains("nofade"),
                fadeModulateAlpha = tokens.contains("fadedirect"),
                cacheWindow = tokens.contains("cachewin"),
                noCategoryPrewarm = tokens.contains("noprewarm"),
                paginationByColumns = tokens.contains("pagecols"),
                noCardMask = tokens.contains("nomask"),
                exposureByVisibility = tokens.contains("expovisible"),
                cacheWindowWide = tokens.contains("cachewin2"),
                noTextPrewarm = tokens.contains("notextwarm"),
                noCacheWindow = tokens.contains("nocachewin"),
            )
        }
    }
}
