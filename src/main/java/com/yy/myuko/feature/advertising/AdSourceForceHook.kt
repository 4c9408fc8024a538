package com.yy.myuko.feature.advertising

/** Debug routing that pins a placement's load to one ad network until a forced load fails. */
interface AdSourceForcePolicy {
    /** The network id to force for [placementId], or null for the normal waterfall. */
    fun forcedNetworkId(placementId: String): Int?

    /** Reports a finished load; true when the policy released the placement. */
    fun onLoadFinished(placementId: String, loadFailed: Boolean): Boolean
}

/** Where [AdSourceForceFilter] finds the installed [AdSourceForcePolicy]; none by default. */
object AdSourceForceHook {
    @Volatile
    private var installed: AdSourceForcePolicy? = null

    val policy: AdSourceForcePolicy? get() = installed

    fun setPolicy(policy: AdSourceForcePolicy?) {
        installed = policy
    }
}

/** Receives the ad firm breaker's open/close reports. */
fun interface AdFirmBreakerSink {
    fun report(report: AdFirmBreakerReport)
}

/**
 * Process-wide hooks of the ad firm breaker: the [sink] its reports go to (buffered until one is
 * set) and the debug reader of synthetic firm failures.
 */
object AdFirmBreakerHook {
    @Volatile
    var sink: AdFirmBreakerSink? = null

    @Volatile
    var debugFailReader: (() -> String?)? = null

    /** The debug firm-failure spec, or null when no reader is set or it fails. */
    fun debugFail(): String? = debugFailReader?.let { read -> runCatching { read() }.getOrNull() }
}
