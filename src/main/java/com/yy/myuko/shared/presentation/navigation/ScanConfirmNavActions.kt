package com.yy.myuko.shared.presentation.navigation

import androidx.navigation.NavBackStackEntry
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.shared.domain.pcscan.model.PcScanLoginInfo

/** Leaves the scan flow: the confirm page and the scanner under it. */
private fun exitScanFlow(navigator: MyukoNavigator) {
    navigator.popBackStack()
    navigator.popBackStack()
}

/** A confirmed code: out of the scan flow. */
internal fun ScanLoginConfirmAction(navigator: MyukoNavigator): () -> Unit = { exitScanFlow(navigator) }

/** A rejected code: out of the scan flow. */
internal fun ScanLoginRejectAction(navigator: MyukoNavigator): () -> Unit = { exitScanFlow(navigator) }

/** Back to the scanner. */
internal fun ScanLoginDismissAction(navigator: MyukoNavigator): () -> Unit = { navigator.navigateUp() }

/** The scan entry is off: the confirm page [entry] is not shown and leaves the stack. */
internal fun ScanLoginRedirect(navigator: MyukoNavigator, entry: NavBackStackEntry) {
    navigator.popBackStack()
}

internal fun PcScanSceneAcceptAction(navigator: MyukoNavigator): () -> Unit = ScanLoginConfirmAction(navigator)

internal fun PcScanSceneRejectAction(navigator: MyukoNavigator): () -> Unit = ScanLoginRejectAction(navigator)

internal fun PcScanSceneDismissAction(navigator: MyukoNavigator): () -> Unit = ScanLoginDismissAction(navigator)

/** The scene confirm page [entry] has nothing to show (entry off, or its card is gone): it leaves the stack. */
internal fun PcScanSceneRedirect(navigator: MyukoNavigator, entry: NavBackStackEntry) = ScanLoginRedirect(navigator, entry)

/**
 * The card of the scene code last handed to [PcScanSceneConfirmRouter], which carries only the
 * code: kept in memory until the next one.
 */
internal object PcScanSceneCards {
    @Volatile
    private var last: Pair<String, PcScanLoginInfo>? = null

    fun put(scanCode: String, info: PcScanLoginInfo) {
        last = scanCode to info
    }

    fun get(scanCode: String): PcScanLoginInfo? = last?.takeIf { it.first == scanCode }?.second
}

/** The card of [router]'s code; null when it is no longer held (e.g. after the process was restarted). */
internal fun toLoginInfo(router: PcScanSceneConfirmRouter): PcScanLoginInfo? = PcScanSceneCards.get(router.scanCode)
