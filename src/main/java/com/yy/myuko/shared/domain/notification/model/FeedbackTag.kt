/*
 * Immutable pair of a display label and a free-form type string.
 */
package com.yy.myuko.shared.domain.notification.model

data class FeedbackTag(
    val label: String,
    val type: String,
)
