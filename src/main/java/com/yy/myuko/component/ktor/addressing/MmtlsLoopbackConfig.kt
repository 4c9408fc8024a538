/*
 * Holds the loopback routing settings, and isActive re-reads loopbackOrigin on every call.
 */
package com.yy.myuko.component.ktor.addressing

class MmtlsLoopbackConfig {
    val isActive: () -> Boolean = { loopbackOrigin != null }

    var loopbackOrigin: String? = null
    var directFallbackOnCarrierFailure: Boolean = false
    var routeGate: (String) -> Boolean = { true }
}
