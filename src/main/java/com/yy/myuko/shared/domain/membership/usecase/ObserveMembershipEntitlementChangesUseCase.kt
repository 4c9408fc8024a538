package com.yy.myuko.shared.domain.membership.usecase

import com.yy.myuko.shared.domain.membership.MembershipEntitlementChangeBus
import kotlinx.coroutines.flow.Flow

/** A signal each time the user's entitlements change (membership bought, granted or expired). */
class ObserveMembershipEntitlementChangesUseCase(private val bus: MembershipEntitlementChangeBus) {
    operator fun invoke(): Flow<Unit> = bus.events
}
