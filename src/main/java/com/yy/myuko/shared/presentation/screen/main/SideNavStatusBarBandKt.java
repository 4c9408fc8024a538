package com.yy.myuko.shared.presentation.screen.main;

import androidx.compose.runtime.CompositionLocalKt;
import androidx.compose.runtime.ProvidableCompositionLocal;

public final class SideNavStatusBarBandKt {
    /** 当前侧边导航提供的状态栏带；未提供时为 null。 */
    private static final ProvidableCompositionLocal<SideNavStatusBarBand> LocalSideNavStatusBarBand =
        CompositionLocalKt.staticCompositionLocalOf(() -> null);

    /**
     * Static local, so a new provided band recomposes the whole subtree under the provider.
     * Readers must handle null when no band is provided.
     */
    public static final ProvidableCompositionLocal<SideNavStatusBarBand> getLocalSideNavStatusBarBand() {
        return LocalSideNavStatusBarBand;
    }

    /**
     * 需要补状态栏带时返回侧边导航容器色，否则返回 null。
     */
    public static final Integer sideNavStatusBarBandColor(
        boolean needsAndroidSideNavStatusBarScrim,
        Integer sideNavContainerColor
    ) {
        // The color passes through unchanged, so a null color still yields null even when a scrim
        // is needed.
        if (needsAndroidSideNavStatusBarScrim) {
            return sideNavContainerColor;
        }
        return null;
    }
}
