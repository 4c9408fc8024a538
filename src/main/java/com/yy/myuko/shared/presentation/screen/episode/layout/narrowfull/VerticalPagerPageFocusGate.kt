package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.foundation.focusGroup
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties

/**
 * Constrains focus entry into a vertical pager page: focus may only enter the current page.
 */
internal fun Modifier.verticalPagerPageFocusGate(isCurrentPage: () -> Boolean): Modifier =
    focusProperties {
        // The lambda runs on every entry attempt, so page changes need no new modifier.
        onEnter = {
            if (!isCurrentPage()) cancelFocusChange()
        }
    }.focusGroup()
