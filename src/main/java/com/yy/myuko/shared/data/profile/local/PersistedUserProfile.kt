/*
 * Serializable profile for local storage; decoding fills fields with null defaults when they are
 * missing.
 */
package com.yy.myuko.shared.data.profile.local

import kotlinx.serialization.Serializable

@Serializable
internal data class PersistedUserProfile(
    val id: String,
    val name: String,
    val avatar: String,
    val ownerUserId: String? = null,
    val sex: Int? = null,
    val birthday: String? = null,
)
