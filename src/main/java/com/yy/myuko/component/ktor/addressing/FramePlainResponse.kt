package com.yy.myuko.component.ktor.addressing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** body 是 base64 字符串。 */
@Serializable
data class FramePlainResponse(
    val status: Int,
    val headers: Map<String, String> = emptyMap(),
    @SerialName("body_b64") val bodyB64: String = "",
)
