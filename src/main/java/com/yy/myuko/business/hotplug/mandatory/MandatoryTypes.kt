package com.yy.myuko.business.hotplug.mandatory

/** The step of a mandatory update that failed. */
enum class FailStage {
    Check,
    Download,
    Verify,
    Install,
    Cooldown,
}

/** Why the mandatory-update gate let the user through. */
enum class PassReason {
    /** No mandatory patch is required. */
    NotRequired,

    /** The required patch is already loaded. */
    AlreadyLoaded,

    /** Failed too often; the user is let through. */
    Released,
}

/** What to do with a queued report after a send. */
enum class MandatorySendResult {
    Sent,
    Retry,
    Drop,
}

/** The task and device a mandatory report belongs to. */
data class MandatoryReportBase(
    val taskId: String,
    val deviceId: String,
    val baseVersion: String,
    val patchVersion: String?,
    val deviceContext: Map<String, String>,
)

/** Network environment at report time. */
data class MandatoryReportEnvFields(
    val netType: String?,
    val carrier: String?,
)
