/*
 * Pushes a desired on/off flag into a native call under one lock, and remembers the last delivered
 * value so that repeats are skipped. set records the wish but holds back delivery while the
 * library reports that it is not ready; resync marks the library loaded and delivers the current
 * wish. After an UnsatisfiedLinkError raised once the library is loaded, every later delivery is
 * skipped.
 */
package com.yy.myuko.component.ktor.addressing

class RealProbeNativeSync(
    private val call: (Boolean) -> Unit,
    private val log: (String) -> Unit = {},
    private val label: String = "real_probe",
    private val libReady: () -> Boolean = { true },
) {
    private val lock = Any()
    private var desired: Boolean = false
    // Null until the first successful call, so the first set of either value is never skipped as a
    // repeat.
    private var delivered: Boolean? = null
    private var jniMissing: Boolean = false
    private var libLoaded: Boolean = false

    fun resync(reason: String): Boolean = synchronized(lock) {
        libLoaded = true
        deliver(reason)
    }

    fun set(desired: Boolean, reason: String): Boolean = synchronized(lock) {
        this.desired = desired
        if (delivered == desired) return@synchronized false
        // libReady is checked only until resync has run; if it throws, delivery goes ahead.
        if (!libLoaded && !runCatching { libReady() }.getOrDefault(true)) {
            runCatching { log("${label}_native pending set=${if (desired) 1 else 0} reason=$reason ⇒ 库未加载，加载后下发") }
            return@synchronized false
        }
        if (delivered == desired) return@synchronized false
        deliver(reason)
    }

    private fun deliver(reason: String): Boolean {
        val v = if (desired) 1 else 0
        if (jniMissing) return false
        return try {
            call(desired)
            delivered = desired
            log("${label}_native set=$v reason=$reason ok=1")
            true
        } catch (e: Throwable) {
            if (e::class.simpleName == "UnsatisfiedLinkError" && libLoaded) {
                jniMissing = true
                runCatching { log("${label}_jni_missing set=$v reason=$reason err=${e.message} ⇒ 不再调库，按关") }
                false
            } else {
                runCatching { log("${label}_native set=$v reason=$reason ok=0 err=${e::class.simpleName}: ${e.message} ⇒ 库侧按关") }
                false
            }
        }
    }

    companion object
}
