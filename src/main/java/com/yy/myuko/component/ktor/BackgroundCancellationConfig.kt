/*
 * Supplies BackgroundCancellation's IO scope, whose SupervisorJob keeps one failing child from
 * cancelling the others.
 */
package com.yy.myuko.component.ktor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class BackgroundCancellationConfig {
    var scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        private set
}
