package com.yy.myuko.shared.domain.membership.model

/**
 * 会员等级档位：身份（levelId / 名称 / 徽标文案 / rank）+ 视觉配色（colors）+ 功能权益（capabilities）。
 *
 * 经 [MembershipCatalog] 聚合。
 *
 * @property levelId 档位唯一键
 * @property name 档位名
 * @property badgeText 徽标文案
 * @property rank 档位序号（比较等级高低的标量）
 * @property levelCode 等级代码（默认 0）
 * @property isFree 是否免费等级
 * @property enabled 是否启用
 * @property colors 视觉配色
 * @property capabilities 功能权益
 * @property benefits 权益列表
 * @property plans 付费方案列表
 */
data class MembershipLevel(
    val levelId: String,
    val name: String,
    val badgeText: String,
    val rank: Int,
    val levelCode: Int = 0,
    val isFree: Boolean,
    val enabled: Boolean,
    val colors: MemberColorPalette,
    val capabilities: MemberCapabilities,
    val benefits: List<MemberBenefit>,
    private val plans: List<MemberPlan> = emptyList(),
    /** 徽章图层列表。 */
    val emblem: List<BenefitIconLayer> = emptyList(),
) {

    /** 引用相等直接返回，否则逐字段比较。 */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MembershipLevel) return false
        // Every constructor field is compared, including the private plans and emblem. A new field
        // must be added both here and in hashCode.
        return levelId == other.levelId &&
            name == other.name &&
            badgeText == other.badgeText &&
            rank == other.rank &&
            levelCode == other.levelCode &&
            isFree == other.isFree &&
            enabled == other.enabled &&
            colors == other.colors &&
            capabilities == other.capabilities &&
            benefits == other.benefits &&
            plans == other.plans &&
            emblem == other.emblem
    }

    /**
     * This uses exactly the fields that equals compares, so equal levels always hash equally.
     * Changing one without the other breaks hash-based lookups.
     */
    override fun hashCode(): Int {
        // Fields are folded in order with the multiplier 31, so the hash depends on field order.
        var result = levelId.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + badgeText.hashCode()
        result = 31 * result + rank.hashCode()
        result = 31 * result + levelCode.hashCode()
        result = 31 * result + isFree.hashCode()
        result = 31 * result + enabled.hashCode()
        result = 31 * result + colors.hashCode()
        result = 31 * result + capabilities.hashCode()
        result = 31 * result + benefits.hashCode()
        result = 31 * result + plans.hashCode()
        result = 31 * result + emblem.hashCode()
        return result
    }
}
