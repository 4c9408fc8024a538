package com.yy.myuko.shared.presentation.screen.skinstore

import com.yy.myuko.shared.domain.benefit.BenefitLoadState
import com.yy.myuko.shared.domain.benefit.VisibleShop

/** What the benefit store shows below its top bar. */
enum class BenefitStoreBodyKind { Loading, Failed, Empty, Content }

/**
 * A loaded shop shows its content; without one, a failed load shows the retry block, an empty
 * catalog shows the empty block unless the user owns items (then the content shows the Mine page),
 * and anything else is still loading.
 */
fun benefitStoreBodyKind(
    shop: VisibleShop?,
    catalogLoad: BenefitLoadState,
    catalogEmpty: Boolean,
    hasMineItems: Boolean,
): BenefitStoreBodyKind = when {
    shop != null -> BenefitStoreBodyKind.Content
    catalogLoad == BenefitLoadState.Failed -> BenefitStoreBodyKind.Failed
    catalogEmpty -> if (hasMineItems) BenefitStoreBodyKind.Content else BenefitStoreBodyKind.Empty
    else -> BenefitStoreBodyKind.Loading
}
