/*
 * Routes scan-link strings to the scan screen. Each emission waits until the scan entry switch is
 * decided, then asks PcScanExternalLink.admit with the switch's enabled flag.
 */
package com.yy.myuko.shared.presentation.app

import androidx.compose.runtime.snapshotFlow

import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.shared.domain.pcscan.PcScanExternalLink
import com.yy.myuko.shared.presentation.navigation.ScanRouter
import com.yy.myuko.shared.presentation.screen.main.me.ScanEntrySwitch

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first

/**
 * Routes each delivered scan link to [ScanRouter] on the bound [MyukoNavigator]
 * when [PcScanExternalLink.admit] accepts it.
 */
internal class ScanLinkCollector(private val navigator: MyukoNavigator) : FlowCollector<String?> {
    /**
     * Collection is sequential, so later links wait behind this suspension.
     */
    override suspend fun emit(value: String?) {
        // Null emissions are ignored.
        val rawUri = value ?: return
        // Wait until the scan entry switch has been decided, then admit the link
        // only if the switch is enabled.
        snapshotFlow { ScanEntrySwitch.decided }.first { it }
        if (!PcScanExternalLink.admit(rawUri, ScanEntrySwitch.enabled)) return
        // Reached only when admit returns true.
        navigator.navigate(ScanRouter)
    }
}
