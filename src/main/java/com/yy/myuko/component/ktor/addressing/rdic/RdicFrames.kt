package com.yy.myuko.component.ktor.addressing.rdic

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Unknown fields in incoming frames are skipped instead of failing decoding, and fields left at
 * their defaults are not encoded.
 */
internal val rdicFrameJson = Json { encodeDefaults = false; ignoreUnknownKeys = true }

/** Build the request frame; its replay safety is derived from [op]. */
internal fun semanticRequestFrame(
    token: String,
    op: String,
    params: String,
    requestId: String?,
    contextKey: String?,
    personaCardId: String?,
): FrameSemanticRequest = FrameSemanticRequest(
    token,
    op,
    params,
    requestId,
    contextKey,
    RdicReplaySafeOps.isReplaySafe(op),
    personaCardId,
)

/** Materialize a single [CompleteEvent] from a [FrameSemanticResponse]. A negative retry-after is dropped. */
internal fun FrameSemanticResponse.toCompleteEvent(body: String, bodyLength: Long): CompleteEvent =
    CompleteEvent(token, status, body, served,
        served?.retryAfterMs?.takeIf { it >= 0 }, bodyLength)

/** Decodes the binary base64 body before building the single [CompleteEvent]. */
@OptIn(ExperimentalEncodingApi::class)
internal fun FrameSemanticResponse.toCompleteEventDecoded(): CompleteEvent {
    // An empty body skips the decoder and yields zero bytes.
    val bytes = if (bodyB64.isEmpty()) ByteArray(0)
    else Base64.Default.decode(bodyB64)
    // The length is the decoded byte count, which can differ from the string's character count for
    // multi-byte UTF-8.
    return toCompleteEvent(bytes.decodeToString(), bytes.size.toLong())
}

/** A semantic call as the core reads it. */
@Serializable
internal data class FrameSemanticRequest(
    val token: String,
    val op: String,
    val params: String,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("context_key") val contextKey: String? = null,
    @SerialName("replay_safe") val replaySafe: Boolean = false,
    @SerialName("persona_card_id") val personaCardId: String? = null,
)

/** The core's reply to one [FrameSemanticRequest]; the body is base64. */
@Serializable
internal data class FrameSemanticResponse(
    val token: String,
    val status: Int,
    val served: RdicServed? = null,
    @SerialName("body_b64") val bodyB64: String = "",
)
