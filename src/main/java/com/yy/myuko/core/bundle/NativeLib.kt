package com.yy.myuko.core.bundle

/**
 * A native library a bundle declares: its file name and, optionally, the class whose static
 * `nativeAbiVersion()` reports the library's ABI version.
 */
data class NativeLib(
    val name: String,
    val handshakeClass: String?,
)

/** A native library reports an ABI version other than the one the host expects. */
class NativeAbiMismatchException(message: String) : Exception(message)

/** Host-side check of a native library's reported ABI version. */
object AbiHandshake {
    @Throws(NativeAbiMismatchException::class)
    fun check(libName: String, expected: Int, actual: Int) {
        if (actual != expected) throw NativeAbiMismatchException("abi_mismatch:$libName:want_${expected}_got_$actual")
    }
}

/**
 * Host API versions, written `major.minor`. A bundle needing `M.n` runs on a host `M.m` with the
 * same major and m >= n.
 */
object HostApiVersion {
    fun satisfies(host: String, required: String): Boolean {
        val h = parse(host) ?: return false
        val r = parse(required) ?: return false
        return h.first == r.first && h.second >= r.second
    }

    private fun parse(version: String): Pair<Int, Int>? {
        val parts = version.trim().split('.')
        if (parts.size != 2) return null
        val major = parts[0].toIntOrNull() ?: return null
        val minor = parts[1].toIntOrNull() ?: return null
        return major to minor
    }
}

/** Slot bookkeeping of the bundle runtime. */
object BundleSlots {
    /** How the previous run of the app ended. */
    enum class PreviousExit { CRASH, NOT_CRASH, UNKNOWN }
}
