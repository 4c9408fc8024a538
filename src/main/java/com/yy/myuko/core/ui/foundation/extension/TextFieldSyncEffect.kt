package com.yy.myuko.core.ui.foundation.extension

import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.setTextAndPlaceCursorAtEnd
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow

/**
 * Keeps [state] and the model's [text] in step: a different model text replaces the field's text,
 * and each edit in the field goes to [onSyncToModel].
 */
@Composable
fun TextFieldSyncEffect(
    state: TextFieldState,
    text: String,
    onSyncToModel: (String) -> Unit,
) {
    val latestSync = rememberUpdatedState(onSyncToModel)
    LaunchedEffect(state, text) {
        if (state.text.toString() != text) state.setTextAndPlaceCursorAtEnd(text)
    }
    LaunchedEffect(state) {
        snapshotFlow { state.text.toString() }.collect { edited ->
            latestSync.value(edited)
        }
    }
}
