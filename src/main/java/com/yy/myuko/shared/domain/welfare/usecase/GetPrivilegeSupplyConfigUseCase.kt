package com.yy.myuko.shared.domain.welfare.usecase

import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.membership.MembershipEntitlementChangeBus
import com.yy.myuko.shared.domain.welfare.WelfareRepository
import com.yy.myuko.shared.domain.welfare.model.PrivilegeSupplyConfig
import kotlinx.coroutines.flow.StateFlow

/**
 * The privilege-supply (ad-free reward) popup's config. A config read for one account and one
 * entitlement revision is reused until either changes; a failed read gives [PrivilegeSupplyConfig.DISABLED]
 * and is not kept.
 */
class GetPrivilegeSupplyConfigUseCase(
    private val repository: WelfareRepository,
    private val loginState: StateFlow<LoginState>,
    private val entitlementChangeBus: MembershipEntitlementChangeBus,
) {
    private var cached: Pair<String, PrivilegeSupplyConfig>? = null

    suspend operator fun invoke(): PrivilegeSupplyConfig {
        val key = "${(loginState.value as? LoginState.LoggedIn)?.userId}:${entitlementChangeBus.revision.value}"
        cached?.takeIf { it.first == key }?.let { return it.second }
        return repository.getPrivilegeSupplyConfig().fold(
            ifLeft = { PrivilegeSupplyConfig.DISABLED },
            ifRight = { config -> config.also { cached = key to it } },
        )
    }
}
