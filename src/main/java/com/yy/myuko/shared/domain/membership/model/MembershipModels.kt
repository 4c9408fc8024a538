/*
 * Derives the user's current membership state from the top-level VIP flag, level id and expiry
 * plus the vip_list tiers. When the top-level id is blank or missing from the catalog, it falls
 * back to the best current tier. deriveCurrentMembership drives the flow: it looks levels up
 * through the injected findLevel, uses resolveCurrentTierFallback for the fallback and conflict
 * cases, and uses selectHighestMembershipTier (fed by toTierCandidates) to choose among paid
 * candidates. Levels built by toFallbackLevel get rank Int.MAX_VALUE, which isTopPaidTier treats
 * as the top tier.
 */
package com.yy.myuko.shared.domain.membership.model

import com.yy.myuko.shared.data.clock.serverCorrectedNowMs
import com.yy.myuko.shared.domain.welfare.model.VipTier
import com.yy.myuko.shared.domain.welfare.model.parseVipExpireTime
import kotlin.time.Instant

private val EMPTY_CAPS = MemberCapabilities(false, "", emptyList(), false, 0, 0, 0, false, false)

private val EMPTY_TOKENS = MemberColorTokens("", "", "", "", "", "", "", emptyList(), emptyList(), emptyList())

private val EMPTY_PALETTE = MemberColorPalette(EMPTY_TOKENS, EMPTY_TOKENS)

/**
 * 由顶层会员位 / 顶层 levelId / 到期时间与 vip_list 分档推导当前会员态。
 * 顶层 levelId 在目录中未命中时改用分档兜底, 并经 [onTierFallback] 上报;
 * 顶层非会员时分档被忽略, 若分档本可兜底则经 [onTopLevelConflict] 上报。
 */
fun deriveCurrentMembership(
    isVip: Boolean,
    levelId: String?,
    expireTime: Instant?,
    findLevel: (String) -> MembershipLevel?,
    tiers: List<VipTier> = emptyList(),
    now: Instant = Instant.fromEpochMilliseconds(serverCorrectedNowMs()),
    colorSource: MembershipLevel? = null,
    onTierFallback: (MembershipTierFallback) -> Unit = { MembershipTierFallbackLog.report(it, "unknown") },
    onTopLevelConflict: (MembershipTierFallback) -> Unit = { MembershipTopLevelConflictLog.report(it, "unknown") },
): CurrentMembership {
    // Null when levelId is null, blank or not in the catalog; the paid branch below is taken for a
    // VIP flag unless the level is found and free.
    val topLevel = levelId?.takeIf { it.isNotBlank() }?.let(findLevel)
    if (isVip && (topLevel == null || !topLevel.isFree)) {
        val level = levelId?.takeIf { it.isNotBlank() }?.let(findLevel)
        if (level == null) {
            // 顶层 levelId 为空或目录未命中: 用当前分档兜底
            val fallback = resolveCurrentTierFallback(levelId, tiers, findLevel, now) ?: return CurrentMembership.None
            onTierFallback(fallback)
            return CurrentMembership.Active(
                findLevel(fallback.tier.levelId) ?: fallback.tier.toFallbackLevel(colorSource),
                fallback.expireTime,
                tiers,
            )
        }
        if (isVip) {
            // The top level competes with every catalogued tier, e.g. a rank 2 top level already
            // expired and a rank 3 tier expiring after now gives rank 3; if nothing is paid and
            // unexpired, the top level stays Active even past its expiry.
            val best = selectHighestMembershipTier(
                listOf(MembershipTierCandidate(level, expireTime)) + tiers.toTierCandidates(findLevel),
                now,
            )
            if (best != null) {
                return CurrentMembership.Active(best.level, best.expireTime, tiers)
            }
            return CurrentMembership.Active(level, expireTime, tiers)
        }
        if (expireTime != null && expireTime <= now) {
            return CurrentMembership.Expired(level, expireTime)
        }
        return CurrentMembership.None
    }
    // Reached when the flag is not VIP or the top level is a free catalog level; tiers are
    // ignored, and a conflict is reported only if the top id is blank or a catalog miss and some
    // current tier could have served.
    resolveCurrentTierFallback(levelId, tiers, findLevel, now)?.let(onTopLevelConflict)
    if (topLevel != null && !topLevel.isFree && expireTime != null && expireTime <= now) {
        return CurrentMembership.Expired(topLevel, expireTime)
    }
    return CurrentMembership.None
}

fun isMember(level: MembershipLevel?): Boolean = level != null && !level.isFree

@JvmName("isMemberLevel")
fun MembershipLevel?.isMember(): Boolean = isMember(this)

/** 是否为最高付费档: 兜底档 (rank 为 Int.MAX_VALUE) 或目录中最高 / 无更高付费档。 */
fun isTopPaidTier(catalog: MembershipCatalog?, level: MembershipLevel): Boolean {
    if (level.isFree) return false
    // Levels from toFallbackLevel count as top without consulting the catalog; with no catalog,
    // any other paid level is not top.
    if (level.rank == Int.MAX_VALUE) return true
    if (catalog == null) return false
    return catalog.isHighest(level.levelId) || catalog.nextPaidLevel(level.rank) == null
}

/**
 * 顶层 levelId 为空或目录未命中时, 从 isCurrent 且未过期的分档中取 levelCode 最高
 * (同档取到期最晚) 的一档作兜底; 顶层 levelId 命中目录时返回 null。
 */
fun resolveCurrentTierFallback(
    topLevelId: String?,
    tiers: List<VipTier>,
    findLevel: (String) -> MembershipLevel?,
    now: Instant = Instant.fromEpochMilliseconds(serverCorrectedNowMs()),
): MembershipTierFallback? {
    val id = topLevelId?.takeIf { it.isNotBlank() }
    val reason = if (id == null) {
        MembershipTierFallbackReason.LevelIdBlank
    } else {
        if (findLevel(id) != null) return null
        MembershipTierFallbackReason.CatalogMiss
    }
    // A tier whose expiry parses to null counts as unexpired; at equal levelCode a null expiry
    // sorts lowest, so a dated tier wins, and e.g. code 1 valid with code 2 expired picks code 1.
    val best = tiers.asSequence()
        .filter { it.isCurrent && it.levelId.isNotBlank() }
        .map { it to parseVipExpireTime(it.expireTime) }
        .filter { (_, expire) -> expire == null || expire > now }
        .maxWithOrNull(
            compareBy<Pair<VipTier, Instant?>> { it.first.levelCode }
                .thenBy(nullsFirst(naturalOrder<Instant>())) { it.second },
        )
        ?: return null
    return MembershipTierFallback(best.first, best.second, reason, id)
}

/** 取仍有效的付费候选中 rank 最高 (同档取到期最晚) 的一档。 */
fun selectHighestMembershipTier(
    candidates: List<MembershipTierCandidate>,
    now: Instant,
): MembershipTierCandidate? =
    candidates
        .filter { candidate ->
            val expire = candidate.expireTime
            // In the ordering below a null expiry sorts lowest, so at equal rank a dated candidate
            // is chosen over a non-expiring one.
            isMember(candidate.level) && (expire == null || expire > now)
        }
        .maxWithOrNull(
            compareBy<MembershipTierCandidate> { it.level.rank }
                .thenBy(nullsFirst(naturalOrder<Instant>())) { it.expireTime },
        )

/** 会员态为 null (未就绪) 时沿用 [previous]; 非生效态映射为空状态。 */
fun CurrentMembership?.toDisplayStatusOr(previous: MembershipStatus): MembershipStatus = when (this) {
    is CurrentMembership.Active -> MembershipStatus(level.levelId, expireTime, level)
    null -> previous
    else -> MembershipStatus(null, null)
}

/** 目录未命中的分档构造兜底等级; 配色沿用 [colorSource], 无则为空配色。 */
fun VipTier.toFallbackLevel(colorSource: MembershipLevel?): MembershipLevel = MembershipLevel(
    levelId,
    name,
    name,
    Int.MAX_VALUE,
    levelCode,
    false,
    true,
    colorSource?.colors ?: EMPTY_PALETTE,
    EMPTY_CAPS,
    emptyList(),
)

/**
 * Unlike the fallback search, isCurrent and expiry are not checked here; only blank or
 * uncatalogued ids are dropped.
 */
private fun List<VipTier>.toTierCandidates(
    findLevel: (String) -> MembershipLevel?,
): List<MembershipTierCandidate> =
    mapNotNull { tier ->
        val level = tier.levelId.takeIf { it.isNotBlank() }?.let(findLevel) ?: return@mapNotNull null
        MembershipTierCandidate(level, parseVipExpireTime(tier.expireTime))
    }

/** 选档候选：一档会员等级及其到期时刻（null 为不过期）。 */
data class MembershipTierCandidate(
    val level: MembershipLevel,
    val expireTime: Instant?,
)

/** 展示用会员状态：等级 id（非会员为 null）、到期时刻与等级。 */
data class MembershipStatus(
    val levelId: String?,
    val expireTime: Instant?,
    val level: MembershipLevel? = null,
)
