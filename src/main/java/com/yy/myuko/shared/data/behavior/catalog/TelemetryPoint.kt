package com.yy.myuko.shared.data.behavior.catalog

/**
 * The telemetry points the app emits, each with the event type it reports as, the client config
 * key that switches it, and whether it is on when that config says nothing.
 */
enum class TelemetryPoint(val eventType: String, val defaultEnabled: Boolean) {
    MONETIZATION_AD_STUCK_WATCHDOG("monetization_ad_stuck_watchdog", true),
    RISK_AD_WATCHDOG_FORCE_CLOSE("risk_ad_watchdog_force_close", true),
    PERSONALIZATION_SKIN_PURCHASE("personalization_skin_purchase", true),
    RISK_ENV_PROBE("risk_env_probe", true),

    // Channel anomaly reports, one per ChannelAnomalyKind; the event type is the report's status.
    CHANNEL_SERVER_DEGRADED("server_degraded", true),
    CHANNEL_COMPRESS_DAILY("compress_daily", true),
    CHANNEL_COMPRESS_FAIL("compress_fail", true),
    CHANNEL_AD_FIRM_BREAKER("ad_firm_breaker", true),
    CHANNEL_BOOTSTRAP_HANDOFF("bootstrap_handoff", true),
    ;

    val configKey: String get() = "telemetry.$eventType.enabled"
}
