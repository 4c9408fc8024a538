package com.yy.myuko.feature.videoplayer.ui;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

public final class PlayerDpadFocusKt {
    /**
     * The default value is null, so readers must handle the case where no provider is set.
     */
    private static final ProvidableCompositionLocal<PlayerDpadFocusState> LocalPlayerDpadFocus = CompositionLocalKt.staticCompositionLocalOf(() -> defaultPlayerDpadFocus());

    public static final ProvidableCompositionLocal<PlayerDpadFocusState> getLocalPlayerDpadFocus() {
        return LocalPlayerDpadFocus;
    }

    private static final PlayerDpadFocusState defaultPlayerDpadFocus() {
        return null;
    }

    /**
     * True only for a center key press while focus is outside the bottom bar.
     */
    public static final boolean playerCenterKeyEntersBottomBar(boolean focusInBottomBar, boolean centerKeyDown) {
        return !focusInBottomBar && centerKeyDown;
    }
}
