package com.yy.myuko.shared.data.diag

/**
 * What made a diagnostics report. [key] names it in tags and in the remote switch
 * `diag.trigger.<key>.enabled`; [attachLog] asks for the ring log tail when the config allows it.
 */
enum class DiagTrigger(val key: String, val attachLog: Boolean) {
    RDIC_TIMEOUT("rdic_timeout", true),
    FAIL_STREAK("fail_streak", true),
    CHANNEL_DOWN("channel_down", true),
    DISCONNECT("disconnect", false),
    SERVICE_ERROR("service_error", false),
    NATIVE_CRASH_SUSPECTED("native_crash_suspected", true),
    PULL("pull", true),
    EXPORT("export", true),
}

/** What became of one report. */
enum class DiagOutcome {
    /** Handed to the Sentry sink. */
    SENT,

    /** Built, but the sink was not ready or refused it: only the local log line remains. */
    LOCAL_ONLY,

    /** Diagnostics are switched off. */
    DISABLED,

    /** This trigger is switched off by the remote config. */
    TRIGGER_OFF,

    /** The same fingerprint was reported within the dedupe window. */
    DEDUPED,

    /** The daily cap is reached. */
    DAILY_CAP,

    /** The probability sampler left it out. */
    SAMPLED_OUT,
}

/** Who reports: the device id and the logged-in user id, each null when unknown. */
data class DiagIdentity(val deviceId: String?, val userId: String?)
