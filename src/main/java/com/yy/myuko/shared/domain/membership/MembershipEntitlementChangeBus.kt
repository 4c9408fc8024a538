/*
 * Signals entitlement changes two ways: a revision counter callers can compare against, and a Unit
 * event stream.
 */
package com.yy.myuko.shared.domain.membership

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 会员权益变更信号：每次变更 revision 加一，并向 events 发一次。 */
class MembershipEntitlementChangeBus {
    private val mutableRevision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = mutableRevision.asStateFlow()

    /**
     * One buffer slot with SUSPEND overflow, so tryEmit drops an event when the slot is still full
     * for a slow collector. The revision still advances.
     */
    private val mutableEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val events: Flow<Unit> = mutableEvents.asSharedFlow()

    fun emitChange() {
        // The revision is bumped first, so a listener that reads it on an event sees the new
        // value.
        mutableRevision.update { it + 1 }
        mutableEvents.tryEmit(Unit)
    }
}
