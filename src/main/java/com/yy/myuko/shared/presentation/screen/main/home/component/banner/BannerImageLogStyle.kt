package com.yy.myuko.shared.presentation.screen.main.home.component.banner

import androidx.compose.ui.text.TextLayoutResult

/** Which banner style an image log line comes from; [value] is the `style=` field. */
enum class BannerImageLogStyle(val value: String) {
    Slider("slider"),
    Card("card"),
    Immersive("immersive"),
}

/**
 * Lets each log key through once. The most recent [capacity] keys are kept, so a long session
 * does not grow without bound; an evicted key may log again.
 */
class BannerImageFailLogGate(private val capacity: Int = 256) {
    private val seen = LinkedHashSet<String>()

    /** True the first time [key] is seen. */
    @Synchronized
    fun firstTime(key: String): Boolean {
        if (!seen.add(key)) return false
        if (seen.size > capacity) seen.remove(seen.first())
        return true
    }
}

/** Holds the text layout of the latest measure pass of a banner text. */
class BannerTextLayoutHolder {
    var layout: TextLayoutResult? = null
}
