/*
 * Keeps the Garlenex transport config refreshed while the app runs. doRunning creates one owned
 * scope and resolves the updater from Koin. It then refreshes once at startup, on each return to
 * foreground, and every 30 minutes while STARTED. Every refresh goes through refreshSafely, which
 * turns failures into log lines rather than exceptions, so the collector and the timer keep going.
 * doStopping cancels and clears the scope, which lets a later doRunning start again.
 */
package com.yy.myuko.application.garlenex

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import co.touchlab.kermit.Logger
import com.yy.myuko.component.koin.KoinBootContext
import com.yy.myuko.component.koin.KoinLifecycleExtender
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.data.network.garlenex.GarlenexHttpMode
import com.yy.myuko.shared.data.network.garlenex.GarlenexTransportConfigUpdater
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Refreshes the Garlenex transport config on startup, on return to foreground and on a periodic tick.
 * A failed refresh is logged as Ktor garlenex routing falling back to HTTPOnly.
 */
class GarlenexTransportConfigExtender : KoinLifecycleExtender {

    /**
     * This is non-null only between doRunning and doStopping, and while it is set a repeated
     * doRunning does nothing.
     */
    private var scope: CoroutineScope? = null

    override fun doRunning(context: KoinBootContext) {
        if (scope != null) return
        val koin = context.koin
        val owner = koin.get<LifecycleOwner>()
        val ownedScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope = ownedScope
        ownedScope.launch {
            val updater =
                try {
                    koin.get<GarlenexTransportConfigUpdater>()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    logger.w(e) {
                        "Garlenex transport config updater unavailable; Ktor garlenex routing stays local default " +
                            "HTTPOnly: Ktor HTTP requests go L7 direct HTTP; RDIC ops (L4) are not routed by this switch"
                    }
                    // Without an updater nothing else is launched, so neither the timer nor the
                    // foreground collector runs.
                    return@launch
                }
            // The timer runs as a separate child because the collect below suspends for as long as
            // the scope lives.
            launch { periodicRefresh(owner, updater) }
            var isFirstEmission = true
            owner.foregroundFlow()
                .distinctUntilChanged()
                .collect { isForeground ->
                    val isStartup = isFirstEmission
                    // For example, emissions true, false, true refresh on the first and third; if
                    // the first emission is false it still refreshes, because it is the startup
                    // case.
                    isFirstEmission = false
                    // Refresh once at startup, then on every return to foreground.
                    if (isStartup || isForeground) {
                        refreshSafely(updater)
                    }
                }
        }
    }

    override fun doStopping(context: KoinBootContext) {
        scope?.cancel()
        scope = null
    }

    private suspend fun periodicRefresh(
        owner: LifecycleOwner,
        updater: GarlenexTransportConfigUpdater,
    ) {
        // The loop waits before checking, so the first timed refresh comes 30 minutes after start;
        // a tick that lands in background is skipped, not deferred.
        while (coroutineContext.isActive) {
            delay(REFRESH_INTERVAL_MS)
            if (owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                refreshSafely(updater)
            }
        }
    }

    private suspend fun refreshSafely(
        updater: GarlenexTransportConfigUpdater,
    ) {
        // The mode is read before refresh so the log can name the mode that was in effect before a
        // failure.
        val modeBefore = updater.getCurrentModeForLog()
        try {
            val ok = updater.refresh()
            if (!ok) {
                // A false result caused by the cooldown is logged as info; any other false result
                // is logged as a warning.
                if (updater.lastSkippedByCooldown) {
                    logger.i {
                        "Garlenex transport config fetch skipped (failure cooldown); Ktor garlenex routing stays $modeBefore"
                    }
                } else {
                    logger.w { fallbackLog("failed", updater, modeBefore) }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.w(e) { fallbackLog("crashed", updater, modeBefore) }
        }
    }

    private fun fallbackLog(
        reason: String,
        updater: GarlenexTransportConfigUpdater,
        modeBefore: GarlenexHttpMode,
    ): String {
        // For example, modeBefore HttpOnly gives "stays HTTPOnly", and any other mode M gives "M
        // -> HTTPOnly".
        val effectAfter =
            if (modeBefore == GarlenexHttpMode.HttpOnly) {
                "Ktor garlenex routing stays HTTPOnly"
            } else {
                "Ktor garlenex routing $modeBefore -> HTTPOnly"
            }
        return buildString {
            append("Garlenex transport config fetch ")
            append(reason)
            append(" via=")
            append(updater.fetchChannelForLog)
            append("; ")
            append(effectAfter)
            append(": ")
            append("Ktor HTTP requests go L7 direct HTTP; RDIC ops (L4) are not routed by this switch")
        }
    }

    private companion object {
        /**
         * This is 30 minutes in milliseconds: 30 × 60 × 1000.
         */
        const val REFRESH_INTERVAL_MS = 1_800_000L

        val logger: Logger = logger("GarlenexTransportConfig")
    }
}
