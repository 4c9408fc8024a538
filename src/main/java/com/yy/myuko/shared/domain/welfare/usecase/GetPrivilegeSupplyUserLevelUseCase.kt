package com.yy.myuko.shared.domain.welfare.usecase

import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.welfare.model.PrivilegeSupplyUserLevel

/**
 * The user's level as the privilege-supply targeting reads it: the active membership level, or
 * the free level (blank id, code 0) for a signed-in non-member; null for a guest.
 */
class GetPrivilegeSupplyUserLevelUseCase(
    private val authRepository: AuthRepository,
    private val membershipRepository: MembershipRepository,
) {
    operator fun invoke(): PrivilegeSupplyUserLevel? {
        if (authRepository.loginState.value !is LoginState.LoggedIn) return null
        val active = membershipRepository.currentMembership.value as? CurrentMembership.Active
            ?: return PrivilegeSupplyUserLevel(levelId = "", levelCode = 0)
        return PrivilegeSupplyUserLevel(levelId = active.level.levelId, levelCode = active.level.levelCode)
    }
}
