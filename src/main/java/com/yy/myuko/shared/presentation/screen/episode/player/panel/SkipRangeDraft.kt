package com.yy.myuko.shared.presentation.screen.episode.player.panel

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The intro/outro range a skip slider shows while it is dragged: [update] moves it, and
 * [finishEditing] hands back the range to commit.
 */
@Stable
class SkipRangeDraft(initial: ClosedFloatingPointRange<Float>) {
    var value: ClosedFloatingPointRange<Float> by mutableStateOf(initial)
        private set

    fun update(range: ClosedFloatingPointRange<Float>) {
        value = range
    }

    fun finishEditing(): ClosedFloatingPointRange<Float> = value
}
