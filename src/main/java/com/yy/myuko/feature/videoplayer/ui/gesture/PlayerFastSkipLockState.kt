package com.yy.myuko.feature.videoplayer.ui.gesture

import androidx.compose.runtime.Stable

@Stable
class PlayerFastSkipLockState {
    internal var isLocked: Boolean = false
        private set

    internal fun lock() {
        isLocked = true
    }

    fun clear() {
        // INITIAL_STATE is 0, so this always sets isLocked to false.
        isLocked = INITIAL_STATE != 0
    }

    companion object {
        const val INITIAL_STATE = 0
    }
}
