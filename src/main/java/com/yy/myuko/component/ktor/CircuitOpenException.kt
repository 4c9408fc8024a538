package com.yy.myuko.component.ktor

import java.io.IOException

/** Thrown by [HostCircuitBreaker] while [host] is cooling down for [remainingMs] more. */
class CircuitOpenException(
    val host: String,
    val remainingMs: Long,
) : IOException("circuit open host=$host retry_after_ms=$remainingMs")
