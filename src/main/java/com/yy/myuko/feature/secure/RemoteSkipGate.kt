package com.yy.myuko.feature.secure

import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Skips the secure remote on devices with SDK 1..29. Unreadable or nonpositive
 * SDK values do not skip. The first skip is logged once.
 */
internal object RemoteSkipGate {

    @Volatile
    private var sdkInt: () -> Int = { Build.VERSION.SDK_INT }

    @Volatile
    private var logcat: (String) -> Unit = { line -> runCatching { Log.i("SecureRemote", line) } }

    private val logged = AtomicBoolean(false)

    fun skip(sdkInt: Int): Boolean = sdkInt in 1..29

    fun skip(): Boolean {
        // A throwing SDK reader yields 0, which never skips.
        val sdk = runCatching { sdkInt() }.getOrDefault(0)
        val skip = skip(sdk)
        // compareAndSet lets only the first skipping caller log, even when calls race.
        if (skip && logged.compareAndSet(false, true)) {
            logcat("event=secure_remote_skip_device sdk=$sdk")
        }
        return skip
    }
}
