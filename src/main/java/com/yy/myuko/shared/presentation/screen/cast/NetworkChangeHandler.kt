/*
 * Reacts to whether a usable local network exists. Losing it flags the state unavailable, stops
 * searching and clears devices. Regaining it either only clears the flag, for a connected session
 * outside device-change mode, or resets search metrics and starts a new search.
 */
package com.yy.myuko.shared.presentation.screen.cast

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.cast.CastSessionState

internal class NetworkChangeHandler(
    private val spec: CastStateMachineSpec,
) {
    private fun CastState.markNetworkUnavailable(): CastState = this
        .copy(
            devices = emptyList(),
            isSearching = false,
            isLocalNetworkUnavailable = true,
        )

    private fun CastState.clearNetworkUnavailable(): CastState = copy(isLocalNetworkUnavailable = false)

    private fun CastState.startSearch(): CastState = this
        .copy(
            isSearching = true,
            searchSessionId = searchSessionId + 1,
            devices = emptyList(),
            isLocalNetworkUnavailable = false,
        )

    suspend operator fun invoke(
        state: ChangeableState<CastState>,
        hasUsableLocalNetwork: Boolean,
    ): ChangedState<CastState> {
        if (!hasUsableLocalNetwork) {
            // The warning is logged only on the first switch into unavailable, though the state is
            // still rewritten on every call.
            if (!state.snapshot.isLocalNetworkUnavailable) {
                spec.log.w { "本机局域网不可用，搜设备页提示网络不可用" }
            }
            return state.mutate { markNetworkUnavailable() }
        }
        // The network is usable and the flag is already clear, so there is nothing to restore.
        if (!state.snapshot.isLocalNetworkUnavailable) return state.noChange()
        // A connected session while device change is in progress does not count, so that case
        // falls through to a new search.
        val keepsConnectedSession = state.snapshot.sessionState is CastSessionState.Connected &&
            !state.snapshot.isChangingDevice
        if (keepsConnectedSession) {
            // 已连接且未在切换设备时，网络恢复只清除“网络不可用”标记，不重新搜索设备。
            return state.mutate { clearNetworkUnavailable() }
        }
        spec.log.i { "本机局域网恢复，自动重新搜索设备" }
        spec.resetSearchMetrics()
        return state.mutate { startSearch() }
    }
}
