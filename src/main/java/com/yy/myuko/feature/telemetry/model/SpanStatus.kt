package com.yy.myuko.feature.telemetry.model

/** Outcome of a span: not set, ended well, or failed. */
enum class SpanStatus { Unset, Ok, Error }
