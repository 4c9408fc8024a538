/*
 * Describes an update by a type string, an episode number and the episode total.
 */
package com.yy.myuko.shared.domain.notification.model

data class UpdateInfo(
    val type: String,
    val episodeNumber: Int,
    val totalEpisodes: Int
)
