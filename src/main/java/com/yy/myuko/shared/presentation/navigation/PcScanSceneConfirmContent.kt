/*
 * Called by the navigation graph with the transition scope and entry; whatever
 * PcScanSceneConfirmEntry composes, the confirm screen or nothing while it redirects, reads that
 * scope from the composition local.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavBackStackEntry
import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.navigation.MyukoNavigator

/**
 * 通用扫码确认路由：以 `LocalAnimatedVisibilityScope provides scope` 包一层，
 * 再交给 [PcScanSceneConfirmEntry] 渲染。
 */
class PcScanSceneConfirmContent(private val navigator: MyukoNavigator) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A new PcScanSceneConfirmEntry is created on each composition; it keeps only the entry
        // and navigator, so no state carries over between compositions.
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
            PcScanSceneConfirmEntry(entry, navigator).Content()
        }
    }
}
