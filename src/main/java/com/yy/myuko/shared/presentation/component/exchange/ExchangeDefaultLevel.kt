package com.yy.myuko.shared.presentation.component.exchange

import com.yy.myuko.shared.domain.membership.model.MembershipLevel

/**
 * The level whose plans the exchange sheet opens on: the user's own level when it is a paid level
 * (or no catalog is known), else the lowest paid level; null when neither exists.
 */
internal fun resolveDefaultExchangeLevelId(levelId: String?, paidLevels: List<MembershipLevel>): String? {
    if (levelId != null && (paidLevels.isEmpty() || paidLevels.any { it.levelId == levelId })) return levelId
    return paidLevels.firstOrNull()?.levelId
}
