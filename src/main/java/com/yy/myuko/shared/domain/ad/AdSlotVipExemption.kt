/*
 * Decides for each ad slot whether to skip an ad request locally, using two memos kept in the
 * store: a slot-off memo and an ad-free memo tied to the member. onServerAnswer writes or clears
 * both memos after each server reply. exemptReason and slotOffReason read them within age limits.
 * requestOrSkip either makes the real request or returns NotEnabled. TaskReward is left out of all
 * of this.
 */
package com.yy.myuko.shared.domain.ad

import arrow.core.Either
import arrow.core.left
import com.yy.myuko.core.platform.currentTimeMillis
import com.yy.myuko.shared.domain.membership.model.CurrentMembership

/**
 * 按坑位记忆在本地跳过广告请求：后台关坑记忆，以及按账号、会员等级与配置版本匹配的免广告记忆。
 */
public class AdSlotVipExemption(
    private val store: AdSlotVipExemptionStore,
    private val memberKey: () -> AdSlotVipExemptionKey?,
    private val maxAgeMs: () -> Long,
    private val nowEpochMs: () -> Long = { currentTimeMillis() },
    private val traceSink: ((String) -> Unit)? = null,
    private val disabledMaxAgeMs: () -> Long = { 1_800_000L },
    private val ignoreServerGate: (String) -> Boolean = { false },
) {
    private fun disabledReason(slotCode: String): String? {
        val memo = store.readDisabled(slotCode) ?: return null
        // 关坑记忆仅在 disabledMaxAgeMs 内有效；上限 ≤0 视为不启用
        val age = nowEpochMs() - memo.recordedAtEpochMs
        val maxAge = disabledMaxAgeMs().takeIf { it > 0L } ?: return null
        // An age outside 0..maxAge gives null, so a memo dated in the future is also ignored. With
        // the default 1,800,000 ms, a memo recorded at 1,000 is still valid at 1,801,000 and
        // expires at 1,801,001.
        return memo.reason.takeIf { age in 0..maxAge }
    }

    /**
     * 返回后台关坑记忆的原因；task_reward 不进跳过逻辑。
     */
    public fun slotOffReason(slot: AdSlot): String? {
        if (slot == AdSlot.TaskReward) return null
        return disabledReason(slot.code)
    }

    /** 返回本地跳过该坑的原因：关坑记忆优先，其次为仍有效且与当前会员匹配的免广告记忆。 */
    public fun exemptReason(slot: AdSlot): String? {
        if (slot == AdSlot.TaskReward) return null
        // 要求忽略服务端闸门的坑不使用任何跳过记忆
        if (ignoreServerGate(slot.code)) return null
        // An off memo takes priority over the ad-free memo and is returned as its own reason, for
        // example noPlacement.
        disabledReason(slot.code)?.let { return it }
        val key = memberKey() ?: return null
        val memo = store.read(slot.code) ?: return null
        val age = nowEpochMs() - memo.recordedAtEpochMs
        // All three identity fields must equal the current key, and two null accountIds count as
        // equal. A negative maxAgeMs() makes the range empty, so the memo never matches.
        val now = memo.accountId == key.accountId &&
            memo.levelId == key.levelId &&
            memo.catalogConfigVersion == key.catalogConfigVersion &&
            age in 0..maxAgeMs()
        return if (now) "vipAdFree" else null
    }

    /**
     * 记录服务端对某坑的答复：仅在 ok=false 且 reason 属于关坑原因时写入关坑记忆，否则清除；
     * ok=false 且 reason 为 vipAdFree 时按当前会员写入免广告记忆，否则清除。
     */
    public fun onServerAnswer(slotCode: String, ok: Boolean, denyReason: String) {
        if (slotCode == AdSlot.TaskReward.code) return
        // The match ignores case but stores the list's own spelling, so a reply of "NOPLACEMENT"
        // is saved as "noPlacement". An ok reply or any other reason clears the off memo.
        val offMemo = if (ok) null else SLOT_OFF_REASONS.firstOrNull { it.equals(denyReason, ignoreCase = true) }
        if (offMemo != null) store.writeDisabled(slotCode, AdSlotDisabledMemo(offMemo, nowEpochMs()))
        else store.clearDisabled(slotCode)
        val key = memberKey()
        // With no current member key, the ad-free memo is cleared even on a vipAdFree denial,
        // because there would be nothing to match it against later.
        if (!ok && key != null && denyReason.equals("vipAdFree", ignoreCase = true)) {
            store.write(
                slotCode,
                AdSlotVipExemptionMemo(
                    levelId = key.levelId,
                    catalogConfigVersion = key.catalogConfigVersion,
                    recordedAtEpochMs = nowEpochMs(),
                    accountId = key.accountId,
                ),
            )
        } else {
            store.clear(slotCode)
        }
    }

    // 有跳过原因时不发请求，记录本地跳过并返回 NotEnabled
    public suspend fun requestOrSkip(
        request: AdRequest,
        nextProvided: suspend (AdRequest) -> Either<AdError, AdSuccess>,
    ): Either<AdError, AdSuccess> {
        // nextProvided runs only when there is no skip reason, and its result is returned
        // unchanged.
        val reason = exemptReason(request.slot) ?: return nextProvided(request)
        val slotCode = request.slot.code
        // Gives trace reasons such as memo_vipAdFree or memo_disabled.
        val traceReason = "memo_$reason"
        val sink = traceSink
        if (sink == null) {
            traceAdSlotLocalSkip(slotCode, traceReason)
        } else {
            traceAdSlotLocalSkip(slotCode, traceReason, sink)
        }
        return AdError.NotEnabled.left()
    }

    public companion object {
        private val SLOT_OFF_REASONS = listOf("disabled", "noPlacement")

        /**
         * Returns false for null and ignores case, as onServerAnswer does.
         */
        public fun isVipAdFreeReason(reason: String?): Boolean = reason.equals("vipAdFree", ignoreCase = true)
    }
}

/**
 * VIP 对广告位的“会员免广告”免疫键。
 *
 * 规则:
 * - 仅在会员有效且未过期、配置版本与账号已知时生成键；否则返回 null。
 *
 * Checks run in order: inactive membership, expiry, unknown config version, then unknown account.
 * The first failing check returns null.
 */
fun adSlotVipExemptionKeyOf(
    profile: CurrentMembership?,
    configVersion: Long?,
    expiredAtMs: Long,
    userId: String?,
): AdSlotVipExemptionKey? {
    if (profile !is CurrentMembership.Active) return null
    val expireTime = profile.expireTime
    // A null expire time counts as no expiry. An expiry exactly equal to expiredAtMs already counts
    // as expired.
    if (expireTime != null && expireTime.toEpochMilliseconds() <= expiredAtMs) return null
    if (configVersion == null || userId == null) return null
    // The arguments fill levelId, catalogConfigVersion and accountId, the values exemptReason
    // compares with each stored memo.
    return AdSlotVipExemptionKey(profile.level.levelId, configVersion, userId)
}
