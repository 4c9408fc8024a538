/*
 * Reports keyboard show and hide transitions to a callback from Compose. The composable turns the
 * IME bottom inset into a flow of pixel heights, and the extension reduces that flow to visibility
 * changes once the height stops moving.
 */
package com.yy.myuko.core.ui.foundation.effect

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.platform.LocalDensity
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

@Composable
fun OnImeChangedEffect(
    onChanged: (Boolean) -> Unit,
) {
    val density = LocalDensity.current
    val imeInsets = WindowInsets.ime
    // Lets the single long-lived effect call the latest lambda without restarting collection.
    val currentOnChanged by rememberUpdatedState(onChanged)

    LaunchedEffect(Unit) {
        snapshotFlow { imeInsets.getBottom(density) }
            .imeSettledVisibilityChanges()
            .collect { isVisible ->
                currentOnChanged(isVisible)
            }
    }
}

// Emits IME visibility once the inset height has settled, skipping the initial state.
@OptIn(FlowPreview::class)
fun Flow<Int>.imeSettledVisibilityChanges(timeoutMillis: Long = 200L): Flow<Boolean> {
    // With the keyboard hidden at start, the first settled 0 maps to false and is dropped. A later
    // settle at 300 px emits true, and later height changes stay true, so distinctUntilChanged
    // filters them out.
    return debounce(timeoutMillis)
        .map { heightPx -> heightPx > 0 }
        .distinctUntilChanged()
        .drop(1)
}
