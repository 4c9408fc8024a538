/*
 * Decides on each composition whether the generic scan-confirm route shows ScanLoginConfirmScreen
 * or hands off to PcScanSceneRedirect. Route arguments are decoded first, and nothing is shown
 * until ScanEntrySwitch is decided. After that, the screen appears only when the switch is enabled
 * and toLoginInfo yields info.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor
import com.yy.myuko.core.ui.navigation.RouteComposeEffect
import com.yy.myuko.shared.presentation.screen.main.me.ScanEntrySwitch
import com.yy.myuko.shared.presentation.screen.scan.ScanLoginConfirmScreen

/**
 * 通用扫码确认路由挂载点。
 *
 * - 本 Content 只在 [ScanEntrySwitch] 开启且 `info != null` 时渲染 [ScanLoginConfirmScreen]；
 *   否则在 [LaunchedEffect] 中交由 [PcScanSceneRedirect] 处理。
 */
class PcScanSceneConfirmEntry(
    private val entry: NavBackStackEntry,
    private val navigator: MyukoNavigator,
) {
    @Composable
    fun Content() {
        // Interception, decoding and ApplyEffect all run before the decided check, so they happen
        // even on compositions that render nothing.
        NavEntryBackInterceptor(entry)
        val router = entry.toRoute<PcScanSceneConfirmRouter>()
        (router as? RouteComposeEffect)?.ApplyEffect()

        // ScanEntrySwitch 尚未决定 → 不渲染任何内容。
        if (!ScanEntrySwitch.decided) return

        val info = toLoginInfo(router)
        // Both conditions must hold: for example, enabled true with a null info still takes the
        // redirect branch.
        if (ScanEntrySwitch.enabled && info != null) {
            val scanCode = router.scanCode
            // These actions are remembered with navigator as their key, so they stay the same
            // across recompositions and are rebuilt only for a new navigator.
            val onConfirm = remember(navigator) { PcScanSceneAcceptAction(navigator) }
            val onReject = remember(navigator) { PcScanSceneRejectAction(navigator) }
            val onDismiss = remember(navigator) { PcScanSceneDismissAction(navigator) }
            ScanLoginConfirmScreen(
                scanCode = scanCode,
                pcInfo = info,
                onConfirm = onConfirm,
                onReject = onReject,
                onDismiss = onDismiss,
            )
        } else {
            // 入口关闭或无法解出 info：交由 PcScanSceneRedirect 处理
            LaunchedEffect(Unit) {
                // LaunchedEffect(Unit) starts this once when the branch enters composition and
                // does not restart it on recomposition.
                PcScanSceneRedirect(navigator, entry)
            }
        }
    }
}
