/*
 * Immutable data holder describing one full-screen ad request for a slot; every other field has a
 * default.
 */
package com.yy.myuko.shared.domain.ad

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Omitting correlationId draws a fresh random UUID, with hyphens stripped to leave 32 hex
 * characters; copy() keeps the existing id.
 */
@OptIn(ExperimentalUuidApi::class)
data class AdRequest(
    val slot: FullScreenAdSlot,
    val correlationId: String = Uuid.random().toString().replace("-", ""),
    val bypassStartupShortCircuit: Boolean = false,
    val orientation: AdOrientation? = null,
    val taskCode: String? = null,
    val preparedRewardSession: PreparedRewardSession? = null,
    val holdForShowTrigger: Boolean = false,
    val playbackDiagnosticSessionId: String? = null,
    val preShowReleaseAfterMs: Long? = null,
    val switchGateRemainingMs: Long? = null,
    val startupGateLoadCapMs: Long? = null,
)
