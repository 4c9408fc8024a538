package com.yy.myuko.component.ktor.addressing

/** Receives the default-network events [GarlenexNetworkStateReporter] forwards; true when Garlenex took them. */
interface GarlenexNetworkSink {
    fun onNetworkAvailable(networkChanged: Boolean, handle: Long): Boolean

    fun onNetworkLost(handle: Long): Boolean

    fun onNetworkChanged(handle: Long, reason: String): Boolean
}

/** Forwards the default network's state to [sink] only when it differs from the state last taken. */
class GarlenexNetworkStateReporter(private val sink: GarlenexNetworkSink) {
    private var lastAvailable: Boolean? = null
    private var lastHandle: Long? = null

    /** True when Garlenex holds this state afterwards (already had it, or took it now). */
    @Synchronized
    fun report(available: Boolean, handle: Long?): Boolean {
        if (available && handle != null) {
            if (lastAvailable == true && lastHandle == handle) return true
            val sent = sink.onNetworkAvailable(lastHandle != null && lastHandle != handle, handle)
            if (sent) {
                lastAvailable = true
                lastHandle = handle
            }
            return sent
        }
        if (lastAvailable == false) return true
        val sent = sink.onNetworkLost(handle ?: lastHandle ?: 0L)
        if (sent) lastAvailable = false
        return sent
    }

    /** Sends the last available network again; nothing when none is known. */
    @Synchronized
    fun resync(reason: String): Boolean {
        val handle = lastHandle
        if (lastAvailable != true || handle == null) return false
        return sink.onNetworkChanged(handle, reason)
    }
}
