package com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos

import com.yy.myuko.shared.presentation.screen.episode.layout.narrowfull.panel.DraggablePanelState

/**
 * Whether the vertical detail toolbars/controls should be hidden.
 *
 * Controls are hidden while [panelOpen] is true. Otherwise they are hidden while a panel is on
 * screen ([panelOnScreen]) or the gate still holds them ([gatePending]), unless
 * [collapsingForEpisodeSwitch] is true.
 */
internal fun verticalDetailControlsHidden(
    panelOpen: Boolean,
    panelOnScreen: Boolean,
    collapsingForEpisodeSwitch: Boolean,
    gatePending: Boolean,
): Boolean = panelOpen || (!collapsingForEpisodeSwitch && (panelOnScreen || gatePending))

/**
 * Tracks whether the episode or comment panel is on screen, reports that presence to the
 * [VerticalControlsReturnGate] and derives the controls-hidden predicate from it.
 *
 * `LaunchedEffect(panelOnScreen, gate)` keys on a derived Boolean so it runs only when the
 * presence flips. When a panel appears it calls `onPanelOnScreen` immediately; when both panels
 * are gone it waits one frame ([withFrameNanos]) before calling `onPanelGone`.
 *
 * [panelOpen] and [collapsingForEpisodeSwitch] are read via [rememberUpdatedState], so the
 * `derivedStateOf` isn't keyed on them.
 */
@Composable
fun rememberVerticalDetailControlsHidden(
    episodePanelState: DraggablePanelState,
    commentPanelState: DraggablePanelState,
    gate: VerticalControlsReturnGate,
    panelOpen: () -> Boolean,
    collapsingForEpisodeSwitch: () -> Boolean,
): State<Boolean> {
    // Combines the two visibility flags into one value, so the effect key and the readers below
    // change only when the combined result flips.
    val panelOnScreen by remember(episodePanelState, commentPanelState) {
        derivedStateOf { episodePanelState.isVisible || commentPanelState.isVisible }
    }
    LaunchedEffect(panelOnScreen, gate) {
        if (panelOnScreen) {
            gate.onPanelOnScreen()
        } else {
            // If a panel reappears within this frame, the key changes and this coroutine is
            // cancelled, so onPanelGone never fires for that brief gap.
            withFrameNanos { }
            gate.onPanelGone()
        }
    }
    val currentPanelOpen by rememberUpdatedState(panelOpen)
    val currentCollapsingForEpisodeSwitch by rememberUpdatedState(collapsingForEpisodeSwitch)
    // The lambdas are not keys: the updated-state holders always supply the latest ones without
    // recreating this derived state.
    return remember(episodePanelState, commentPanelState, gate) {
        derivedStateOf {
            // Example: panel not open, panel on screen, collapsing for episode switch, gate
            // pending gives false, so the controls show.
            verticalDetailControlsHidden(
                currentPanelOpen(),
                panelOnScreen,
                currentCollapsingForEpisodeSwitch(),
                gate.pending,
            )
        }
    }
}

/**
 * Holds the vertical controls back while a panel is on screen: [pending] turns on when a panel
 * shows and off once the panels are gone, or at once through [skipPending].
 */
class VerticalControlsReturnGate {
    var pending by mutableStateOf(false)
        private set

    fun onPanelOnScreen() {
        pending = true
    }

    fun onPanelGone() {
        pending = false
    }

    fun skipPending() {
        pending = false
    }
}
