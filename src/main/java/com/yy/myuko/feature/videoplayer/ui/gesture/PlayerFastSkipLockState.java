package com.yy.myuko.feature.videoplayer.ui.gesture;

import androidx.compose.runtime.Stable;

@Stable
public final class PlayerFastSkipLockState {
    public static final int INITIAL_STATE = 0;
    private boolean isLocked;

    public final boolean isLocked$video_player_release() {
        return this.isLocked;
    }

    public final void lock$video_player_release() {
        this.isLocked = true;
    }

    public final void clear() {
        // INITIAL_STATE is 0, so this always sets isLocked to false.
        this.isLocked = INITIAL_STATE != 0;
    }
}
