/*
 * Loads the download-concurrency rights from the repository and turns the result into view-model
 * state. A failed fetch is logged and shown as Unavailable rather than thrown. A successful one is
 * capped to the client maximum and passed through the preference for the given owner. Only then is
 * it written as Ready. After that, pending values are synced in the background, and onLoaded, if
 * given, receives the effective rights.
 */
package com.yy.myuko.shared.presentation.screen.download

import com.yy.myuko.business.base.rdic.isRdicOpNotRegistered
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyPreference
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyRights
import com.yy.myuko.shared.domain.membership.DownloadConcurrencyRightsRepository
import com.yy.myuko.shared.domain.membership.cappedToClientMax

/**
 * 同时缓存数量读取：抓服务端当前值 → 截到客户端上限 → 应用回灌 → 可选回调。业务错不抛，落到 Unavailable。
 */
private class RefreshDownloadConcurrencyTask(
    private val repository: DownloadConcurrencyRightsRepository,
    private val model: CachingEpisodeDetailViewModel,
    private val preference: DownloadConcurrencyPreference,
    private val owner: String,
    private val onLoaded: ((DownloadConcurrencyRights) -> Unit)?,
) {
    suspend fun run() {
        repository.fetch().fold(
            ifLeft = { error ->
                val rdicUnregistered = error.isRdicOpNotRegistered()
                // op 未注册和其他读取错误一样只留 WARN，日志里带 opNotRegistered 便于区分。
                downloadConcurrencyLog.w {
                    "同时缓存数量读取失败 opNotRegistered=$rdicUnregistered error=$error"
                }
                model.updateState {
                    // isDownloadConcurrencyHintShown is reset, so a failure always leaves it
                    // false.
                    it.copy(
                        downloadConcurrency = DownloadConcurrencyUi.Unavailable(
                            isRdicOpNotRegistered = rdicUnregistered,
                        ),
                        isDownloadConcurrencyHintShown = false,
                    )
                }
            },
            ifRight = { rights ->
                val cappedToClient = rights.cappedToClientMax()
                if (cappedToClient.selected != rights.selected) {
                    // Logged only when capping actually changed the selected value; either way the
                    // capped copy is what goes on to the preference.
                    downloadConcurrencyLog.i {
                        "同时缓存数量服务端当前值 ${rights.selected} 超出客户端 1..3，按 ${cappedToClient.selected} 显示，不回写"
                    }
                }
                val effective = preference.applyFetchedFor(owner, cappedToClient)
                if (effective == null) {
                    downloadConcurrencyLog.i { "同时缓存数量读接口回来时账号已变，丢弃这次回包" }
                    // A null result drops the response: state stays as it was, no background sync
                    // runs and onLoaded is not called.
                    return
                }
                model.updateState {
                    it.copy(
                        downloadConcurrency = DownloadConcurrencyUi.Ready(effective),
                    )
                }
                // 进详情页时在后台补同步尚未提交的值。
                preference.syncPendingInBackground("cachingDetailEntry")
                onLoaded?.invoke(effective)
            },
        )
    }
}
