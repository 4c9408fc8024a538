package com.yy.myuko.shared.presentation.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/** Signals that let a page reload itself once connectivity comes back. */
object ConnectivityRecovery {
    sealed interface Trigger {
        data object NetworkRecovered : Trigger
    }

    /** Recovery triggers from [isOnline]; no monitor gives no triggers. */
    fun events(isOnline: StateFlow<Boolean>?, debounceMillis: Long = 800L): Flow<Trigger> =
        if (isOnline == null) emptyFlow() else connectivityRecoveryEventsNetwork(isOnline, debounceMillis)
}
