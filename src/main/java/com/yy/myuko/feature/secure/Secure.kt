package com.yy.myuko.feature.secure

import android.content.Context

/** The native security module: bound by [start], read by [snapshot], unbound by [close]. */
interface Secure {
    fun start(context: Context)

    /** The module's signals for the process [ortho] ([border]: the module's scan border). */
    fun snapshot(ortho: Int, border: Int): SecureSignalSnapshot

    fun close()
}

/** Whether the module answered. */
enum class SecureAvailability {
    Available,

    /** Not bound (yet), or the module is missing. */
    Unavailable,
}

/** What the security module reports; a null signal was not read. */
data class SecureSignalSnapshot(
    val availability: SecureAvailability,
    val va: Boolean? = null,
    val magisk: Boolean? = null,
    val frida: Boolean? = null,
    val xposed: Boolean? = null,
    val magiskFile: Boolean? = null,
    val signatureCheck: Int? = null,
    val libcCrc: Boolean? = null,
) {
    /** The label reports carry for this snapshot. */
    val reportLabel: String
        get() = when (availability) {
            SecureAvailability.Available -> "ok"
            SecureAvailability.Unavailable -> "unavailable"
        }

    companion object {
        val Unavailable = SecureSignalSnapshot(SecureAvailability.Unavailable)
    }
}
