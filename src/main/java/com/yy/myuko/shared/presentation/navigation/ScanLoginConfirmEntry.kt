/*
 * Decides whether the scan-login confirm route shows ScanLoginConfirmScreen or hands off to
 * ScanLoginRedirect. Unlike the generic scan route, the login info comes straight from the route's
 * own fields and is never null. So once ScanEntrySwitch is decided, the enabled flag alone picks
 * the branch; until then nothing renders.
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
import com.yy.myuko.shared.domain.pcscan.model.PcScanLoginInfo
import com.yy.myuko.shared.presentation.screen.main.me.ScanEntrySwitch
import com.yy.myuko.shared.presentation.screen.scan.ScanLoginConfirmScreen

/**
 * [ScanLoginConfirmScreen] 路由挂载点。
 *
 * - 只暴露 onConfirm / onReject / onDismiss 三个 handler。
 * - [ScanEntrySwitch] 未决定时不渲染；开启时由路由参数组装 [PcScanLoginInfo] 展示确认页，
 *   关闭时在 [LaunchedEffect] 中交由 [ScanLoginRedirect] 处理。
 */
class ScanLoginConfirmEntry(
    private val entry: NavBackStackEntry,
    private val navigator: MyukoNavigator,
) {
    @Composable
    fun Content() {
        // Back interception, route decoding and ApplyEffect come before the decided check, so they
        // run even on compositions that render nothing.
        NavEntryBackInterceptor(entry)
        val router = entry.toRoute<ScanLoginConfirmRouter>()
        (router as? RouteComposeEffect)?.ApplyEffect()

        // ScanEntrySwitch 尚未决定 → 不渲染任何内容。
        if (!ScanEntrySwitch.decided) return

        if (ScanEntrySwitch.enabled) {
            // 由路由参数组装 PcScanLoginInfo 并展示确认页
            val scanCode = router.scanCode
            // Each field is copied as is from the decoded route; nothing is checked here, so
            // whatever the route carries reaches the screen.
            val info = PcScanLoginInfo(
                pcDeviceName = router.pcDeviceName,
                platform = router.platform,
                ipRegion = router.ipRegion,
                createdAt = router.createdAt,
            )
            // Keying remember on navigator keeps the same action objects across recompositions and
            // rebuilds them only for a new navigator.
            val onConfirm = remember(navigator) { ScanLoginConfirmAction(navigator) }
            val onReject = remember(navigator) { ScanLoginRejectAction(navigator) }
            val onDismiss = remember(navigator) { ScanLoginDismissAction(navigator) }
            ScanLoginConfirmScreen(
                scanCode = scanCode,
                pcInfo = info,
                onConfirm = onConfirm,
                onReject = onReject,
                onDismiss = onDismiss,
            )
        } else {
            // 入口关闭：本页不显示内容，交由 ScanLoginRedirect 处理
            LaunchedEffect(Unit) {
                // LaunchedEffect(Unit) runs this once each time the branch enters composition, not
                // on each recomposition.
                ScanLoginRedirect(navigator, entry)
            }
        }
    }
}
