/*
 * Immutable user details: id, name, avatar, VIP flag and an optional avatar frame.
 */
package com.yy.myuko.shared.domain.notification.model

data class Actor(
    val id: String,
    val name: String,
    val avatar: String,
    val isVip: Boolean,
    val avatarFrame: String?,
)
