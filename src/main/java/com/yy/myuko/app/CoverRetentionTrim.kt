/*
 * Clears the process-wide cover retention when the system reports severe memory pressure. install
 * registers a ComponentCallbacks2 once per process whose onTrimMemory hands off to this object's
 * onTrimMemory, which checks shouldClear, runs the clear action and logs. Configuration changes
 * and other trim levels leave the retention untouched.
 */
package com.yy.myuko.app

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.ui.foundation.widgets.CoverReturnRetention

object CoverRetentionTrim {
    private val log = logger("CoverRetentionTrim")

    @Volatile
    private var installed = false

    // Registers the trim callback once per process.
    fun install(application: Application) {
        if (installed) return
        installed = true
        application.registerComponentCallbacks(
            object : ComponentCallbacks2 {
                override fun onTrimMemory(level: Int) {
                    CoverRetentionTrim.onTrimMemory(level)
                }

                override fun onConfigurationChanged(newConfig: Configuration) {}

                @Deprecated("Deprecated in Java")
                override fun onLowMemory() {}
            },
        )
    }

    /** By default clears [CoverReturnRetention.process]. */
    fun onTrimMemory(level: Int, clear: () -> Unit = { CoverReturnRetention.process.clear() }): Boolean {
        // Example: TRIM_MEMORY_UI_HIDDEN or TRIM_MEMORY_RUNNING_LOW returns false without calling
        // clear.
        if (!shouldClear(level)) return false
        clear()
        // Logging failures are swallowed.
        runCatching { log.i { "event=cover_retention_trim level=$level" } }
        return true
    }

    /** Clears on TRIM_MEMORY_COMPLETE or TRIM_MEMORY_RUNNING_CRITICAL. */
    fun shouldClear(level: Int): Boolean =
        level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE ||
            level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
}
