/*
 * Serializable actor record whose defaults let decoding succeed when any key is absent.
 */
package com.yy.myuko.shared.data.notification.model

import kotlinx.serialization.Serializable

@Serializable
data class ActorApi(
    val id: String = "",
    val name: String = "",
    val avatar: String = "",
    val isVip: Boolean = false,
    val avatarFrame: String? = null
)
