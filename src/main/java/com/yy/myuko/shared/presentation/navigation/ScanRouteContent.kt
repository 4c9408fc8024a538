package com.yy.myuko.shared.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavEntryBackInterceptor
import com.yy.myuko.shared.domain.pcscan.model.PcScanScene
import com.yy.myuko.shared.presentation.screen.scan.ScanScreen

/** The QR scanner ([ScanRouter]): a scanned PC login opens its confirmation. */
@Composable
internal fun ScanRouteContent(entry: NavBackStackEntry, navigator: MyukoNavigator) {
    NavEntryBackInterceptor(entry)
    ScanScreen(
        onBack = { navigator.navigateUp() },
        toLogin = { navigator.navigate(AuthRouter.Login) { launchSingleTop = true } },
        toLoginConfirm = { scanCode, info ->
            if (info.scene == PcScanScene.Login) {
                navigator.navigate(
                    ScanLoginConfirmRouter(scanCode, info.pcDeviceName, info.platform, info.ipRegion, info.createdAt),
                )
            } else {
                // Other scenes carry their card through memory; the route holds only the code.
                PcScanSceneCards.put(scanCode, info)
                navigator.navigate(PcScanSceneConfirmRouter(scanCode))
            }
        },
    )
}
