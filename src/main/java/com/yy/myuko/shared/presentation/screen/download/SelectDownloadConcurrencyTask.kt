/*
 * Pushes the chosen download concurrency to the server through the preference and reacts to the
 * outcome. Only an OverLimit outcome changes anything. In that case the ready rights are corrected
 * to the clamped maximum, and a hint effect carrying that maximum is posted.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.shared.domain.membership.DownloadConcurrencyPreference
import com.yy.myuko.shared.domain.membership.DownloadConcurrencySyncOutcome
import com.yy.myuko.shared.domain.membership.clampDownloadConcurrency

/** 同时缓存数量手动点选：同步到服务端，越档就回刷 UI + 弹提示。 */
private class SelectDownloadConcurrencyTask(
    private val preference: DownloadConcurrencyPreference,
    private val model: CachingEpisodeDetailViewModel,
) {
    suspend fun run() {
        try {
            // There is no catch here: an exception from syncNow still propagates, but the finally
            // block clears the syncing flag first.
            when (val outcome = preference.syncNow()) {
                is DownloadConcurrencySyncOutcome.OverLimit -> {
                    val clientMax = clampDownloadConcurrency(outcome.currentMax)
                    model.updateReadyRights { it.applyOverLimit(clientMax) }
                    model.poseEffect(
                        CachingEpisodeDetailEffect.DownloadConcurrencyHint(
                            downloadConcurrencyOverLimitHint(clientMax),
                        ),
                    )
                }
                else -> Unit
            }
        } finally {
            // 无论同步成功与否都结束同步中状态。
            model.updateState { it.copy(isDownloadConcurrencySyncing = false) }
        }
    }
}
