package com.yy.myuko.shared.presentation.screen.episode

// Uses the tab's own danmaku setting when the tab overrides it, otherwise the fallback setting.
fun resolveTabDanmakuEnabled(
    hasTabOverride: Boolean,
    tabDanmakuEnabled: Boolean,
    fallbackDanmakuEnabled: Boolean,
): Boolean {
    if (hasTabOverride) {
        return tabDanmakuEnabled
    }
    return fallbackDanmakuEnabled
}

/**
 * Shows only when the exchange is available and requested; a request alone is not enough.
 */
fun shouldShowExchangePresentation(
    exchangeAvailable: Boolean,
    presentationRequested: Boolean,
): Boolean {
    return exchangeAvailable && presentationRequested
}
