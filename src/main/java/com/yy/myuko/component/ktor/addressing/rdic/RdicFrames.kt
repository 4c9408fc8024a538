package com.yy.myuko.component.ktor.addressing.rdic

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import java.io.DataInputStream
import java.io.EOFException
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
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

private const val FRAME_IV_BYTES = 12
private val frameRandom = SecureRandom()

private fun frameCipher(mode: Int, key: ByteArray, iv: ByteArray, kind: Int): Cipher =
    Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        updateAAD(byteArrayOf(kind.toByte()))
    }

/** Frame: 4-byte length, 1-byte kind, 12-byte IV, AES-GCM of [plain] under [key]. */
internal fun sealFrame(key: ByteArray, kind: Int, plain: ByteArray): ByteArray {
    val iv = ByteArray(FRAME_IV_BYTES).also { frameRandom.nextBytes(it) }
    val sealed = frameCipher(Cipher.ENCRYPT_MODE, key, iv, kind).doFinal(plain)
    val len = 1 + iv.size + sealed.size
    return ByteBuffer.allocate(4 + len).putInt(len).put(kind.toByte()).put(iv).put(sealed).array()
}

/** Reads and opens one frame; null at end of stream or when the frame cannot be opened. */
internal fun readFrame(key: ByteArray, input: DataInputStream): ByteArray? = try {
    val len = input.readInt()
    if (len <= 1 + FRAME_IV_BYTES) null
    else {
        val frame = ByteArray(len).also { input.readFully(it) }
        val kind = frame[0].toInt()
        val iv = frame.copyOfRange(1, 1 + FRAME_IV_BYTES)
        frameCipher(Cipher.DECRYPT_MODE, key, iv, kind).doFinal(frame, 1 + FRAME_IV_BYTES, len - 1 - FRAME_IV_BYTES)
    }
} catch (_: EOFException) {
    null
} catch (_: java.security.GeneralSecurityException) {
    null
}
