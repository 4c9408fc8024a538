package com.yy.myuko.feature.videoplayer.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.focus.FocusRequester

/**
 * D-pad focus of the player controls: a request to move focus into the bottom bar is held in
 * [pendingFocusIntoBottomBar] until the bar is composed, then [consumePendingFocus] moves it.
 */
class PlayerDpadFocusState {
    val bottomBarFocusRequester = FocusRequester()

    var pendingFocusIntoBottomBar by mutableStateOf(false)

    fun consumePendingFocus() {
        pendingFocusIntoBottomBar = false
        runCatching { bottomBarFocusRequester.requestFocus() }
    }
}

/**
 * The default value is null, so readers must handle the case where no provider is set.
 */
val LocalPlayerDpadFocus = staticCompositionLocalOf<PlayerDpadFocusState?> { null }

/**
 * True only for a center key press while focus is outside the bottom bar.
 */
fun playerCenterKeyEntersBottomBar(focusInBottomBar: Boolean, centerKeyDown: Boolean): Boolean =
    !focusInBottomBar && centerKeyDown
