/*
 * Immutable snapshot of the member center screen, holding login, membership, coin balance, tier
 * and exchange data alongside loading flags. Every field is a val, so updates come from copying
 * with new values. A derived property turns the two loading flags into the full-page indicator
 * decision.
 */
package com.yy.myuko.shared.presentation.screen.membercenter

import androidx.compose.runtime.Stable
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.MembershipCatalog
import com.yy.myuko.shared.domain.profile.model.UserProfile
import com.yy.myuko.shared.domain.welfare.model.ExchangePlanGroup
import com.yy.myuko.shared.domain.welfare.model.VipTier

/**
 * The defaults describe the first frame: isLoading true and hasLoadedContent false give
 * showFullPageLoading true. Once hasLoadedContent is true, a later reload with isLoading true
 * yields false.
 */
@Stable
data class MemberCenterState(
    val isLoggedIn: Boolean = false,
    val authSessionKey: String = "",
    val isLoading: Boolean = true,
    val hasLoadedContent: Boolean = false,
    val catalog: MembershipCatalog? = null,
    val membership: CurrentMembership? = null,
    val coinBalance: Long = 0,
    val membershipTiers: List<VipTier> = emptyList(),
    val exchangeGroups: List<ExchangePlanGroup> = emptyList(),
    val isExchangeSheetVisible: Boolean = false,
    val exchangePreferredLevelId: String? = null,
    val userAvatar: String = "",
    val isAccountDataStale: Boolean = false,
    val loadCompletedCount: Int = 0,
    val accountProfile: UserProfile? = null,
)

/** The whole page shows the loading indicator only while a first load runs with nothing to show. */
val MemberCenterState.showFullPageLoading: Boolean
    get() = isLoading && !hasLoadedContent
