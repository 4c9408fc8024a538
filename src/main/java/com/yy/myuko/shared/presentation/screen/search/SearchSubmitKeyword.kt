package com.yy.myuko.shared.presentation.screen.search

internal fun resolveSubmitKeyword(
    text: String,
    defaultKeyword: String,
): String? {
    // Empty text falls back to the trimmed default keyword. Whitespace-only text yields null.
    return if (text.isEmpty()) {
        visibleRecommendKeyword(defaultKeyword)
    } else {
        // Keep the user-entered keyword stable. Only treat whitespace-only input as empty.
        text.takeIf { it.isNotBlank() }
    }
}

internal fun visibleRecommendKeyword(defaultKeyword: String): String? {
    return defaultKeyword.trim().takeIf(String::isNotEmpty)
}
