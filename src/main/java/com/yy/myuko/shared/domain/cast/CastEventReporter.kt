package com.yy.myuko.shared.domain.cast

/** Sends one cast telemetry event with its attributes. */
interface CastEventReporter {
    fun report(name: String, attributes: Map<String, String>)
}
