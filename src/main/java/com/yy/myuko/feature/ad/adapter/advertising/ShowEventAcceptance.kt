/*
 * Records how to handle a show event: forward it or not, plus an optional watchdog job and an
 * early-bridge flag.
 */
package com.yy.myuko.feature.ad.adapter.advertising

import kotlinx.coroutines.Job

private data class ShowEventAcceptance(
    val shouldForward: Boolean,
    val watchdogToJoin: Job? = null,
    val requiresEarlyBridge: Boolean = false
)
