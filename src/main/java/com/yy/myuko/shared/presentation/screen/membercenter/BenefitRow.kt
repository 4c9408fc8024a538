package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.membership.model.MemberBenefit

/**
 * One row of the comparison table: a member benefit with its display cells.
 */
data class BenefitRow(
    val sourceBenefit: MemberBenefit,
    val cells: List<BenefitCell>,
) {
    /** Key of the source benefit. */
    val key: String
        get() = sourceBenefit.key

    /**
     * Read through on each access, so it always matches the current [sourceBenefit], like [key].
     */
    val name: String
        get() = sourceBenefit.name
}
