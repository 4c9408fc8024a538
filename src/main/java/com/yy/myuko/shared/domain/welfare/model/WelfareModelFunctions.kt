package com.yy.myuko.shared.domain.welfare.model

/** A plan group in the form the exchange sheet shows; the level id is the group's key. */
fun VipPlanGroup.toExchangePlanGroup(): ExchangePlanGroup =
    ExchangePlanGroup(
        key = levelId.ifBlank { name },
        levelId = levelId,
        name = name,
        plans = plans,
        dailyCastDuration = dailyCastDuration,
    )

/** The tiers to show, highest level code first; tiers without a level id are left out. */
fun VipCenterInfo.displayTiers(): List<VipTier> =
    tiers.filter { it.levelId.isNotBlank() }.sortedByDescending { it.levelCode }

/** The ladder a card task shows: only a ladder with steps counts. */
fun WelfareTask.getEffectiveLadder(): TaskLadder? = ladder?.takeIf { it.steps.isNotEmpty() }

/** The watch-ad-for-VIP task of the task centre, if the server lists one. */
fun TaskCenterInfo.findWatchAdVipTask(): WelfareTask? =
    tasks.firstOrNull { it.taskCode == AdTaskCode.WatchAdGetVip }

/** True when the watch-ad-for-VIP task is missing or can't be completed again today. */
fun TaskCenterInfo.isWatchAdVipQuotaExhausted(): Boolean = findWatchAdVipTask()?.canComplete != true

/** The server's visibility flag of the watch-ad-for-VIP entry; null when it gives none. */
fun TaskCenterInfo.watchAdVipEntryVisible(): Boolean? = findWatchAdVipTask()?.entryVisible

/**
 * Whether the watch-ad-for-VIP entry shows: the local switch must be on and nothing may hide it;
 * [hideForActiveMember] hides it from active members; the server flag hides it only when false.
 */
fun isWatchAdVipEntryVisible(
    serverEntryVisible: Boolean?,
    isActiveMember: Boolean?,
    entryEnabled: Boolean,
    forceHidden: Boolean,
    hideForActiveMember: Boolean,
): Boolean {
    if (!entryEnabled || forceHidden) return false
    if (hideForActiveMember && isActiveMember == true) return false
    return serverEntryVisible != false
}
