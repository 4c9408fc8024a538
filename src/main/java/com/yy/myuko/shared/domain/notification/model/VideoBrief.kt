/*
 * Carries a video's id, title and cover string for compact display.
 */
package com.yy.myuko.shared.domain.notification.model

data class VideoBrief(
    val id: String,
    val title: String,
    val cover: String
)
