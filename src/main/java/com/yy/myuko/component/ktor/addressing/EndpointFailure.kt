package com.yy.myuko.component.ktor.addressing

import com.yy.myuko.feature.addressing.model.EndpointFailureKind

/** One failed endpoint attempt as reported to addressing: its [kind] and a redacted [message]. */
data class EndpointFailure(
    val kind: EndpointFailureKind,
    val message: String,
)
