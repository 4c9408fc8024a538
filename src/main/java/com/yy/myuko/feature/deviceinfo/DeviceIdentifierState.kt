/*
 * Holds process-wide shared state: one resolver, an IO-dispatched supervisor scope where one
 * failing child leaves others running, and a nullable pending OAID result.
 */
package com.yy.myuko.feature.deviceinfo

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object DeviceIdentifierState {
    /**
     * Volatile so a deferred set on one thread is seen by others.
     */
    @Volatile
    var oaidResult: CompletableDeferred<String?>? = null

    val resolver: DeviceIdResolver = DeviceIdResolver()
    val resolveScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

}
