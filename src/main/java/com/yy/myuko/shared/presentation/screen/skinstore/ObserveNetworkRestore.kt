package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitLoadState
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor

/**
 * Follows [DownloadNetworkMonitor.isOnline] for [viewModel], starting from the current value, so that
 * a switch from offline back to online can be told apart from any other update.
 */
internal suspend fun observeNetworkRestore(
    monitor: DownloadNetworkMonitor,
    viewModel: SkinStoreViewModel,
) {
    // Seeded with the current value, so the first value the collector receives never counts as a
    // restore; only an offline-to-online change does.
    var wasOnline = monitor.isOnline.value
    monitor.isOnline.collect { online ->
        if (!wasOnline && online) {
            val phase = viewModel.state.value.dailyQuotaSection.phase
            // The note is reported only when the quota section is neither Ready nor already
            // Loading.
            if (phase != BenefitLoadState.Ready && phase != BenefitLoadState.Loading) {
                viewModel.reportPlatformNote(1)
            }
        }
        wasOnline = online
    }
}
