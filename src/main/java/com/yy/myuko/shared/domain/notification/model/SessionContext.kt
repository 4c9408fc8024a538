/*
 * Describes one session by its id, type, name and participants.
 */
package com.yy.myuko.shared.domain.notification.model

data class SessionContext(
    val sessionId: String,
    val sessionType: String,
    val sessionName: String,
    val participants: List<Participant>
)
