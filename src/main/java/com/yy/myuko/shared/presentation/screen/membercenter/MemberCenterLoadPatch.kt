package com.yy.myuko.shared.presentation.screen.membercenter

import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup
import com.yy.myuko.shared.domain.welfare.model.VipTier

/**
 * Data loaded for the member center. A `null` field means the value is absent;
 * [accountDataFailed] flags a failed account-data load.
 */
internal data class MemberCenterLoadPatch(
    val catalog: MembershipCatalog?,
    val membership: CurrentMembership?,
    val coinBalance: Long?,
    val membershipTiers: List<VipTier>?,
    val exchangeGroups: List<ExchangePlanGroup>?,
    val accountDataFailed: Boolean,
)
