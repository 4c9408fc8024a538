/*
 * Starts a load round from the stale bar. The flag is set before the loading check, so an
 * in-flight round, which reads it with getAndSet, also picks it up.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState

/** 刷新条的 [MemberCenterAction.RefreshFromStaleBar]：先立 [MemberCenterViewModel.staleBarRetryPending] 标记，
 *  让下一轮加载在账户域失败时提示一次；若当前已在加载中则不改状态，否则置 loading 重新进入加载。 */
internal suspend fun MemberCenterViewModel.reduceRefreshFromStaleBar(
    state: ChangeableState<MemberCenterState>,
    action: MemberCenterAction.RefreshFromStaleBar,
): ChangedState<MemberCenterState> {
    staleBarRetryPending.value = true // 标记本次刷新由刷新条发起
    if (state.snapshot.isLoading) return state.noChange() // 已在加载中 → 不改状态，标记留给进行中的那一轮
    return state.mutate { copy(isLoading = true) }
}
