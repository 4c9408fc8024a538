package com.yy.myuko.shared.domain.ad;

import com.yy.myuko.shared.domain.membership.model.CurrentMembership;

import kotlin.text.StringsKt;
import kotlin.time.Instant;

/**
 * VIP 对广告位的“会员免广告”免疫键。
 *
 * 规则:
 * - 仅在广告位非空、会员有效且未过期、账号已知时生成键；否则返回 null。
 */
public final class AdSlotVipExemptionKt {
    /**
     * Checks run in order: blank slot, inactive membership, expiry, then unknown account. The
     * first failing check returns null.
     */
    public static final AdSlotVipExemptionKey adSlotVipExemptionKeyOf(CurrentMembership membership, Long accountId, long nowMs, String adSlotId) {
        if (adSlotId == null || StringsKt.isBlank(adSlotId)) {
            return null;
        }
        if (!(membership instanceof CurrentMembership.Active)) {
            return null;
        }
        CurrentMembership.Active active = (CurrentMembership.Active) membership;
        Instant expireTime = active.getExpireTime();
        // A null expire time counts as no expiry. An expiry exactly equal to nowMs already counts
        // as expired.
        if (expireTime != null && expireTime.toEpochMilliseconds() <= nowMs) {
            return null;
        }
        if (accountId == null) {
            return null;
        }
        return new AdSlotVipExemptionKey(active.getLevel().getLevelId(), accountId.longValue(), adSlotId);
    }
}
