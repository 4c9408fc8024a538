/*
 * Called by the navigation graph with the transition scope and entry; the confirm screen built by
 * ScanLoginConfirmEntry, or the empty redirect branch, reads that scope from the composition
 * local.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.navigation.NavBackStackEntry
import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.navigation.MyukoNavigator

/**
 * 扫码登录确认页路由：以 `LocalAnimatedVisibilityScope provides scope` 包一层，
 * 再交给 [ScanLoginConfirmEntry] 渲染。
 */
class ScanLoginConfirmContent(
    private val navigator: MyukoNavigator,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CompositionLocalProvider(LocalAnimatedVisibilityScope provides scope) {
            // A new ScanLoginConfirmEntry is built on every composition; it keeps only the entry
            // and navigator, so no state carries over.
            ScanLoginConfirmEntry(entry = entry, navigator = navigator).Content()
        }
    }
}
