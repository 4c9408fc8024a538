package com.yy.myuko.shared.presentation.component.exchange

import androidx.compose.runtime.internal.StabilityInferred
import com.yy.myuko.shared.domain.benefit.BenefitSku

/**
 * Top-up entries to display, and whether more exist beyond the shown ones.
 */
@StabilityInferred(parameters = 0)
public data class VipUnlockTopupSection(
    val shown: List<BenefitSku>,
    val hasMore: Boolean,
)
