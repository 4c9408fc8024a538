package com.yy.myuko.shared.domain.ad

import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.feature.advertising.AdFirmBreakerHook
import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty

internal val adForceSourceLogger: Logger = logger("AdForceSource")

/** Slots whose loads the debug force-source may pin: the full-screen slots. */
val AD_FORCE_SOURCE_SLOT_CODES: Set<String> by lazy {
    AdSlot.all.filter { it.isFullScreen }.map { it.code }.toSet()
}

/** DEBUG: the ad network a load is forced to; [Off] forces nothing. */
data class AdForceSource(val label: String, val networkId: Int?) {
    companion object {
        val Off = AdForceSource("off", null)

        const val PROPERTY = ""

        /** A network id ("1234", optionally "label:1234") arms it; anything else is [Off]. */
        fun resolve(read: () -> String?): AdForceSource {
            val raw = runCatching { read() }.getOrNull()?.trim().orEmpty()
            val id = raw.substringAfterLast(':').toIntOrNull() ?: return Off
            return AdForceSource(raw.substringBeforeLast(':', "network").ifBlank { "network" }, id)
        }
    }
}

/** DEBUG: installs the synthetic firm-failure reader of the ad firm breaker when its property is set. */
object AdFirmFailDebug {
    fun install() {
        val spec = readNavReentryDebugProperty("")?.takeIf { it.isNotBlank() } ?: return
        adForceSourceLogger.w { "ad_firm_fail_debug armed spec=$spec" }
        AdFirmBreakerHook.debugFailReader = { spec }
    }
}
