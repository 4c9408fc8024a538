/*
 * Serializable device secret record; renegotiateAt is stored under the JSON key renegotiateBy and
 * defaults to 0.
 */
package com.yy.myuko.api.secure.encryption

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class DeviceSecretInfo(
    private val deviceSecret: String,
    private val keyVersion: Int,
    public val deviceId: String? = null,
    @SerialName("renegotiateBy")
    public val renegotiateAt: Long = 0L,
)
