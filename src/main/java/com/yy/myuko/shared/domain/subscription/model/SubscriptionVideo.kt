/*
 * Describes one subscribed video; only id is readable outside, while equality and toString still
 * use every field.
 */
package com.yy.myuko.shared.domain.subscription.model

data class SubscriptionVideo(
    val id: String,
    private val title: String,
    private val coverUrl: String,
    private val totalEpisodes: Int,
    private val currentEpisodes: Int,
    private val isFinished: Boolean,
    private val updateSchedule: String,
)
