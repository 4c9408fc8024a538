package com.yy.myuko.shared.domain.download

import com.yy.myuko.component.ktor.addressing.GarlenexNetworkStateReporter

/**
 * Keeps the default network's internet and blocked state and reports it to Garlenex: a network
 * blocked for the app counts as unavailable.
 */
internal class BlockedAwareGarlenexForwarder(
    private val reporter: GarlenexNetworkStateReporter,
    private val forceBlocked: () -> Boolean,
) {
    @Volatile
    private var blocked = false

    /** Null while unknown. */
    @Volatile
    private var hasInternet: Boolean? = null

    @Volatile
    private var defaultHandle: Long? = null

    val blockedForApp: Boolean
        get() = blocked || forceBlocked()

    @Synchronized
    fun onDefaultNetwork(hasInternet: Boolean, defaultHandle: Long) {
        this.hasInternet = hasInternet
        this.defaultHandle = defaultHandle
        forward()
    }

    /** An unknown [hasInternet] (null) keeps the last known value. */
    @Synchronized
    fun onBlockedStatusChanged(blocked: Boolean, hasInternet: Boolean?, defaultHandle: Long) {
        this.blocked = blocked
        if (hasInternet != null) this.hasInternet = hasInternet
        this.defaultHandle = defaultHandle
        forward()
    }

    @Synchronized
    fun onNetworkLost(handle: Long) {
        hasInternet = null
        reporter.report(false, handle)
    }

    @Synchronized
    fun onNoDefaultNetwork() {
        hasInternet = null
        defaultHandle = null
        forward()
    }

    /** True when Garlenex holds the probed state afterwards. */
    @Synchronized
    fun onForegroundProbe(hasInternet: Boolean, blocked: Boolean, defaultHandle: Long): Boolean {
        this.hasInternet = hasInternet
        this.blocked = blocked
        this.defaultHandle = defaultHandle
        return forward()
    }

    fun resync(reason: String) {
        reporter.resync(reason)
    }

    private fun forward(): Boolean = reporter.report(hasInternet == true && !blockedForApp, defaultHandle)
}
