package com.yy.myuko.component.ktor.addressing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** body 是 base64 字符串。 */
@Serializable
data class FramePlainRequest(
    private val method: String,
    private val path: String,
    private val query: String = "",
    private val headers: Map<String, String> = emptyMap(),
    @SerialName("body_b64") private val bodyB64: String = "",
)
