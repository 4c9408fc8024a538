package com.yy.myuko.business.hotplug.mandatory

import com.yy.myuko.business.hotplug.model.UpdatePackage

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
    val userId: String?,
)

/**
 * What the mandatory-update gate learns from a check: the target patch version and package, and
 * whether the patch may be applied without waiting.
 */
data class MandatoryUpdateNotice(
    val quickApply: Boolean,
    val targetPatchVersion: String?,
    val updatePackage: UpdatePackage?,
    val reportBase: MandatoryReportBase?,
)
