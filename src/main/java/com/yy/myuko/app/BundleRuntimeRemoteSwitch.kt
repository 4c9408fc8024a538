package com.yy.myuko.app

import android.app.Application
import com.yy.myuko.core.bundle.BundleRuntimeSwitches
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.config.api.ClientConfigApi
import kotlinx.coroutines.runBlocking
import org.koin.core.Koin

/**
 * Reads the remote bundle-runtime switch from the client configs and applies it
 * through BundleRuntimeSwitches, on a detached daemon thread.
 */
internal object BundleRuntimeRemoteSwitch {

    private val log = logger("bundle")

    /**
     * This returns quietly when ClientConfigApi is absent or fetchConfig yields null. A missing
     * key passes null to applyRemote.
     */
    private fun sync(application: Application, koin: Koin) {
        val clientConfigs = koin.scopeRegistry.rootScope.getOrNull<ClientConfigApi>() ?: return
        // runBlocking holds the calling thread until the sync ends, so start runs this on its own
        // thread.
        val configs = runBlocking { clientConfigs.fetchConfig() } ?: return
        val remote = configs["n27.bundle_runtime"]
        val wrote = BundleRuntimeSwitches.applyRemote(application, remote)
        // Only the first 8 characters of the trimmed remote value are logged.
        log.i { "n27 switch remote=${remote?.trim()?.take(8) ?: "absent"} wrote=$wrote" }
    }

    /**
     * Runs the sync on a daemon thread named "n27-switch"; failures are logged, not rethrown.
     */
    fun start(app: Application, koin: Koin) {
        // The thread is a daemon, so a slow sync does not hold up JVM exit.
        Thread(
            {
                // Only the exception class is logged, not its message.
                runCatching { sync(app, koin) }
                    .onFailure { e ->
                        log.w { "n27 switch sync failed ${e::class.simpleName}" }
                    }
            },
            "n27-switch"
        ).apply { isDaemon = true }.start()
    }
}
