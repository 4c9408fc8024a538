package com.yy.myuko.shared.presentation.ad

/**
 * Reporter for stuck-ad watchdog fires.
 */
fun interface AdStuckWatchdogReporter {
    /**
     * @param kind which phase tripped the stuck watchdog.
     * @param probe result of the ad-closable probe.
     */
    fun report(
        kind: String,
        probe: AdCloseProbeResult,
    )

    /** The ad's player became available to the watchdog. */
    fun onPlayerAvailable() {}

    companion object {
        // Noop ignores every report. Use it where watchdog fires need no reporting.
        val Noop: AdStuckWatchdogReporter =
            AdStuckWatchdogReporter { _, _ -> }
    }
}
