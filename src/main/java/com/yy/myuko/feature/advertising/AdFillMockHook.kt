/*
 * Maps ad slot names to mock fill types and gates them behind switches that currently always
 * return false, so slotMock always yields null. adFullscreenMockLine builds one log line for
 * fullscreen mock events.
 */
package com.yy.myuko.feature.advertising

/**
 * 广告填充 mock 钩子：[mocks]/[fullscreen]/[pausePortrait] + [slotMockType] + [slotMock]
 * + [adFullscreenMockLine]。
 *
 * 当前各 mock 开关恒为 false。
 */
object AdFillMockHook {
    fun mocks(type: AdFillMockType): Boolean = runCatching {
        false
    }.getOrDefault(false)

    fun fullscreen(type: AdFillMockType): Boolean = runCatching {
        false
    }.getOrDefault(false)

    fun pausePortrait(): Boolean = runCatching {
        false
    }.getOrDefault(false)

    fun slotMockType(slot: String?): AdFillMockType? = when (slot) {
        "splash" -> AdFillMockType.Splash
        "home_interstitial" -> AdFillMockType.Interstitial
        "player_interstitial" -> AdFillMockType.Interstitial
        "player_pause" -> AdFillMockType.Pause
        else -> null
    }

    /**
     * The slot option is read through toString, so non-string values match by their text; an
     * unknown or missing slot gives null before any switch is checked.
     */
    fun slotMock(options: Map<String, Any?>): AdFillMockType? {
        val slot = options["slot"]?.toString()
        return slotMockType(slot)?.takeIf { mocks(it) }
    }
}

fun adFullscreenMockLine(
    slotId: String?,
    type: String?,
    stage: String,
    extra: String = "",
): String {
    // Null or empty slot and type print as "-", and extra is appended after a space only when
    // non-empty. For example, slot null, type "reward" and stage "show" give
    // "event=ad_fullscreen_mock slot=- type=reward stage=show".
    val s = slotId.orEmpty().ifEmpty { "-" }
    val t = type.orEmpty().ifEmpty { "-" }
    val suffix = if (extra.isEmpty()) "" else " $extra"
    return "event=ad_fullscreen_mock slot=$s type=$t stage=$stage$suffix"
}
