package com.yy.myuko.shared.presentation.common

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/** Signals that let a page reload itself once connectivity comes back. */
object ConnectivityRecovery {
    sealed interface Trigger {
        /** The trigger's name in log lines. */
        val logName: String

        data object NetworkRecovered : Trigger {
            override val logName: String get() = "network_recovered"
        }
    }

    /** Recovery triggers from [isOnline]; no monitor gives no triggers. */
    fun events(isOnline: StateFlow<Boolean>?, debounceMillis: Long = 800L): Flow<Trigger> =
        if (isOnline == null) emptyFlow() else connectivityRecoveryEventsNetwork(isOnline, debounceMillis)
}
