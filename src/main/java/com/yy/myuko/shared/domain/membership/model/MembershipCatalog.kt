package com.yy.myuko.shared.domain.membership.model

import com.yy.myuko.shared.domain.playback.model.VideoQuality

/**
 * 会员等级目录。
 *
 * @property configVersion 已生效配置快照版本
 * @property vipSystemEnabled 全局总开关（false 时不做清晰度与预览门槛判定）
 * @property levels 全部等级；查找/排序一律按 [MembershipLevel.rank]，不依赖列表位置
 */
data class MembershipCatalog(
    val configVersion: Long,
    val vipSystemEnabled: Boolean,
    val levels: List<MembershipLevel>,
) {

    /** 按 levelId 查找等级；null 或未知的 levelId 返回 null。 */
    fun findById(levelId: String?): MembershipLevel? =
        if (levelId == null) null else levels.firstOrNull { it.levelId == levelId }

    /** levels 按 rank 升序。 */
    fun sortedByRank(): List<MembershipLevel> = levels.sortedBy { it.rank }

    /** 付费等级按 rank 升序。 */
    fun paidLevels(): List<MembershipLevel> = sortedByRank().filterNot { it.isFree }

    /**
     * 清晰度所需的最低**启用**付费等级；maxQuality 为空的等级视为不限清晰度。
     * 总开关关闭、清晰度无档位或无满足条件的等级 → null。
     */
    fun findQualityLevel(qualityCode: String): MembershipLevel? {
        if (!vipSystemEnabled) return null
        val rank = VideoQuality(qualityCode).rank
        // A rank of zero or below means the quality has no gating tier.
        if (rank <= 0) return null
        // Levels come in ascending rank, so the first match is the lowest qualifying level.
        // Disabled levels are skipped without ending the search.
        return paidLevels().firstOrNull {
            // A blank maxQuality, after trimming, counts as no cap. Otherwise the level's cap rank
            // must reach the requested rank, so a cap of rank 2 fails a request of rank 3.
            it.enabled && it.capabilities.maxQuality.trim().run { isEmpty() || VideoQuality(this).rank >= rank }
        }
    }

    /**
     * 档位所需的等级：requiredLevelId 为 null 时按清晰度推算；
     * 为空白 → null；否则按 levelId 查找。
     */
    fun resolveQualityLevel(qualityCode: String, requiredLevelId: String?): MembershipLevel? =
        if (requiredLevelId == null) findQualityLevel(qualityCode)
        else requiredLevelId.takeIf { it.isNotBlank() }?.let { findById(it) }

    /**
     * levelIds 中 rank 最低的启用付费等级。
     * 总开关关 / levelIds 空 → null（无预览门槛）。
     */
    fun lowestPaidLevelAmong(levelIds: Collection<String>): MembershipLevel? {
        if (!vipSystemEnabled || levelIds.isEmpty()) return null
        // The result follows catalog rank order, not the order of levelIds. Ids unknown to the
        // catalog are ignored.
        return paidLevels().firstOrNull { it.enabled && it.levelId in levelIds }
    }

    /** rank 严格大于 viewerRank 的最低付费等级；null=已最高。 */
    fun nextPaidLevel(viewerRank: Int): MembershipLevel? = paidLevels().firstOrNull { it.rank > viewerRank }

    /** levelId 是否为 rank 最高的等级；levels 为空或 levelId 未知时为 false。 */
    fun isHighest(levelId: String?): Boolean {
        val topRank = levels.maxOfOrNull { it.rank } ?: return false
        // A null or unknown levelId yields null, which never equals topRank.
        return findById(levelId)?.rank == topRank
    }
}
