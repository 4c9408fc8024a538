/*
 * Runs one load round: it fetches a patch using the snapshot's session key and login flag, may
 * post a refresh-failure message, then merges the patch into state. It shares the
 * staleBarRetryPending flag with the stale-bar reducer. That flag is cleared only once a patch
 * arrives, so a null patch leaves it set for the next round.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.freeletics.flowredux2.ChangeableState
import com.freeletics.flowredux2.ChangedState
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.presentation.widget.staleBarRefreshFailedTip

/** 进入加载：通过 [MemberCenterViewModel.loadMemberCenterData] 取得 [MemberCenterLoadPatch]，
 *  再由 applyMemberCenterLoad 合入 [MemberCenterState] 并结束加载。 */
internal suspend fun MemberCenterViewModel.reduceMemberCenterLoad(
    state: ChangeableState<MemberCenterState>,
): ChangedState<MemberCenterState> {
    // null = 无可用结果，不动状态
    val patch = loadMemberCenterData(
        authSessionKey = state.snapshot.authSessionKey,
        isLoggedIn = state.snapshot.isLoggedIn,
    ) ?: return state.noChange()
    // 本轮由刷新条发起（消费 [MemberCenterViewModel.staleBarRetryPending] 标记）且账户域数据失败 → 提示一次刷新失败
    val isStaleBarRetryRound = staleBarRetryPending.getAndSet(false)
    // Both conditions must hold. A failed round not started from the bar stays silent. A bar round
    // that succeeds shows nothing but has still cleared the flag.
    if (isStaleBarRetryRound && patch.accountDataFailed) {
        poseEffect(MemberCenterEffect.ShowMessage(staleBarRefreshFailedTip()))
    }
    return state.mutate { applyMemberCenterLoad(patch = patch, model = this@reduceMemberCenterLoad, state = this) }
}

/**
 * Fields fall back one by one. For tiers, a patch with no tiers but an Active membership carrying
 * tiers T yields T, ahead of the state's own membership tiers. accountDataFailed is replaced
 * outright, and loadCompletedCount grows by exactly one per merge.
 */
private fun applyMemberCenterLoad(
    patch: MemberCenterLoadPatch,
    model: MemberCenterViewModel,
    state: MemberCenterState,
): MemberCenterState {
    // patch 中缺失的字段回落到当前状态；成员信息最后回落到仓库的即时值
    return state.copy(
        isLoading = false,
        isLoaded = true,
        membershipCatalog = patch.catalog ?: state.membershipCatalog,
        membership = patch.membership ?: state.membership ?: model.membershipRepository.currentMembership.value,
        coinBalance = patch.coinBalance ?: state.coinBalance,
        membershipTiers = patch.membershipTiers
            ?: (patch.membership as? CurrentMembership.Active)?.tiers
            ?: (state.membership as? CurrentMembership.Active)?.tiers
            ?: state.membershipTiers,
        exchangeGroups = patch.exchangeGroups ?: state.exchangeGroups,
        accountDataFailed = patch.accountDataFailed,
        loadCompletedCount = state.loadCompletedCount + 1,
    )
}
