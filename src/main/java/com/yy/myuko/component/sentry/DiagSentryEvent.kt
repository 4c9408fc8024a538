package com.yy.myuko.component.sentry

/**
 * SDK-agnostic neutral event payload.
 */
data class DiagSentryEvent(
    val message: String,
    val fingerprint: List<String>,
    val tags: Map<String, String>,
    /** context name -> (key -> value). */
    val contexts: Map<String, Map<String, String>>,
    /** Optional report text attached to the event. */
    val attachment: String?,
    val attachmentName: String,
)
