/*
 * Derives the member center's display data from the current membership and the membership catalog:
 * the benefit comparison table, the upgrade target, the call-to-action text, the privilege grid
 * and hint, the queued tier lines and the coin exchange progress. memberLevelOrNull gives a level
 * for both active and expired memberships, so the table target and the CTA treat an expired member
 * by their old level. privilegeLevel and privilegeHint use only an active level. benefitRows feeds
 * privilegeCells, and targetLevel feeds coinProgress, whose result decides reserveCoinProgress.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.MemberBenefit
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.membership.model.MembershipLevel
import com.yy.myuko.shared.domain.membership.model.isTopPaidTier
import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup
import com.yy.myuko.shared.domain.welfare.model.parseVipExpireTime
import com.yy.myuko.shared.domain.welfare.model.VipTier
import com.yy.myuko.shared.presentation.membership.component.formatMemberExpireDate

import kotlin.time.Instant

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

private fun memberLevelOrNull(membership: CurrentMembership): MembershipLevel? = when (membership) {
    is CurrentMembership.Active -> membership.level
    is CurrentMembership.Expired -> membership.level
    CurrentMembership.None -> null
}

/**
 * 权益对比表：按等级从高到低收集每个 key 的首个权益，再逐等级给出单元格。
 */
internal fun benefitRows(catalog: MembershipCatalog): List<BenefitRow> {
    val levels = catalog.sortedByRank()
    val byKey = LinkedHashMap<String, MemberBenefit>()
    for (level in levels.asReversed()) {
        for (benefit in level.benefits) {
            // getOrPut keeps the first benefit seen for each key while walking levels in reverse
            // of sortedByRank order, so rows follow that first-seen order.
            byKey.getOrPut(benefit.key) { benefit }
        }
    }
    return byKey.map { (key, benefit) ->
        BenefitRow(
            benefit,
            levels.map { level ->
                val owned = level.benefits.firstOrNull { it.key == key }
                when {
                    // Each row gets one cell per level in sortedByRank order: Dash when the level
                    // lacks the key, Check when its description is blank, otherwise the
                    // description text.
                    owned == null -> BenefitCell.Dash
                    owned.desc.isBlank() -> BenefitCell.Check
                    else -> BenefitCell.Text(owned.desc)
                }
            },
        )
    }
}

internal fun targetLevel(current: CurrentMembership, catalog: MembershipCatalog): MembershipLevel? {
    // Without a level, the first paid level is the target; an expired member is targeted from
    // their old level just like an active one.
    val me = memberLevelOrNull(current) ?: return catalog.paidLevels().firstOrNull()
    // A top-tier member targets their own level, which matches the renew wording in ctaLabel.
    if (isTopPaidTier(catalog, me)) return me
    return catalog.nextPaidLevel(me.rank)
}

/**
 * 底部 CTA 文案。
 */
internal fun ctaLabel(current: CurrentMembership, catalog: MembershipCatalog): String {
    val me = memberLevelOrNull(current)
    return when {
        me == null -> "兑换会员 解锁专属权益"
        isTopPaidTier(catalog, me) -> "续费会员 尊享专属权益"
        else -> "升级会员 尊享更高权益"
    }
}

internal fun displayLevel(current: CurrentMembership, catalog: MembershipCatalog): MembershipLevel? =
    memberLevelOrNull(current) ?: catalog.levels.firstOrNull { it.isFree }

internal fun privilegeLevel(current: CurrentMembership, catalog: MembershipCatalog): MembershipLevel? =
    (current as? CurrentMembership.Active)?.level ?: catalog.levels.firstOrNull { it.isFree }

/**
 * 当前生效到期 HH:mm(24 小时，本地时区)。
 */
@OptIn(kotlin.time.ExperimentalTime::class)
internal fun formatMemberExpireClock(instant: Instant): String {
    val dt = instant.toLocalDateTime(TimeZone.currentSystemDefault())
    // Example: 9:05 local time gives "09:05".
    val h = dt.hour.toString().padStart(2, '0')
    val m = dt.minute.toString().padStart(2, '0')
    return "$h:$m"
}

/**
 * 排队中的会员档位文案：按到期时间排序，与上一条同一天到期时附带时刻。
 */
internal fun queuedMembershipTierLines(tiers: List<VipTier>, now: Instant): List<String> {
    val current = tiers.firstOrNull { it.isCurrent } ?: return emptyList()
    // Seeded with the current tier's expiry, so the first queued tier is compared against the day
    // the current tier ends.
    var previousExpire = parseVipExpireTime(current.expireTime)
    // Drops the current tier, any tier with the current level id, and tiers that expired before
    // now; tiers with a null expiry are kept and sorted last.
    return tiers.asSequence()
        .filter { !it.isCurrent && it.levelId != current.levelId }
        .map { it to parseVipExpireTime(it.expireTime) }
        .filter { (_, expire) -> expire == null || expire > now }
        .sortedWith(compareBy(nullsLast()) { it.second })
        .map { (tier, expire) ->
            val suffix = if (expire != null) {
                val date = formatMemberExpireDate(expire)
                val last = previousExpire
                val sameDay = last != null && formatMemberExpireDate(last) == date
                // Updated only for tiers with an expiry; e.g. a queued tier ending on the same
                // date as the one before it shows the date plus clock time.
                previousExpire = expire
                if (sameDay) {
                    " $date ${formatMemberExpireClock(expire)}到期"
                } else {
                    " ${date}到期"
                }
            } else {
                // A null expiry adds no date suffix, leaving only the name and the after-current
                // note.
                null
            }
            "${tier.name}${suffix ?: ""}（${current.name}到期后生效）"
        }
        .toList()
}

/**
 * 会员卡特权格：取前 5 项权益。
 * [level] = 当前会员等级（免费档传 null）；未持有的权益显示「未解锁」。
 */
internal fun privilegeCells(catalog: MembershipCatalog, level: MembershipLevel?): List<PrivilegeCell> =
    benefitRows(catalog).take(5).map { row ->
        val g = level?.benefits?.firstOrNull { it.key == row.key }
        // A benefit the level lacks shows the locked label; a held one shows its description, or
        // the unlocked label when blank. The cell carries the row's source benefit when the level
        // does not hold it.
        PrivilegeCell(
            row.key,
            row.name,
            if (g == null) "未解锁" else g.desc.ifBlank { "已解锁" },
            g ?: row.sourceBenefit,
        )
    }

/** 会员权益提示文案。 */
internal fun MembershipLevel?.privilegeHint(catalog: MembershipCatalog?): String = when {
    this == null -> "兑换会员解锁更多权益"
    isTopPaidTier(catalog, this) -> "已解锁全部专属权益"
    else -> "升级会员解锁更多权益"
}

/**
 * An expired membership counts as no level here, giving the redeem hint.
 */
internal fun privilegeHint(current: CurrentMembership, catalog: MembershipCatalog?): String =
    ((current as? CurrentMembership.Active)?.level).privilegeHint(catalog)

internal fun coinProgress(
    current: CurrentMembership,
    catalog: MembershipCatalog,
    groups: List<ExchangePlanGroup>,
    coinBalance: Long,
): CoinProgress? {
    val target = targetLevel(current, catalog) ?: return null
    // Takes the cheapest plan across all groups whose level id equals the target's, using the
    // group's id when the plan's is blank; no match yields null.
    val targetCost = groups
        .asSequence()
        .flatMap { group ->
            group.plans.asSequence()
                .filter { plan -> plan.levelId.ifBlank { group.levelId } == target.levelId }
        }
        .minByOrNull { it.cost }
        ?.cost
        ?: return null
    // Example: cost 300 and balance 120 give 180 needed and fraction 0.4; balance 500 gives 0 and
    // 1.0. A cost of 0 gives fraction 0 without dividing.
    return CoinProgress(
        targetLevel = target,
        targetCost = targetCost,
        coinsNeeded = (targetCost - coinBalance).coerceAtLeast(0L),
        fraction = if (targetCost > 0) (coinBalance.toFloat() / targetCost).coerceIn(0f, 1f) else 0f,
    )
}

/**
 * 既无兑换进度也无兑换方案时，为进度区保留占位。
 */
internal fun reserveCoinProgress(
    coinProgress: CoinProgress?,
    exchangeGroups: List<ExchangePlanGroup>,
): Boolean {
    // True only when there is neither progress nor any exchange group.
    return coinProgress == null && exchangeGroups.isEmpty()
}
