/*
 * Sends one HTTP-style request to a local Unix socket as an encrypted frame and reads one
 * encrypted reply. garlenexFrameRoundtrip gets a key through sessionKey and encodes the request as
 * JSON with a Base64 body. It seals that with sealFrame, writes it to a socket from
 * GarlenexLocalSocket.connect, then opens the reply with readFrame. Both directions use AES-GCM, a
 * fresh random 12-byte nonce per frame and the same 21-byte header.
 */
package com.yy.myuko.component.ktor.addressing

import android.net.LocalSocket
import java.io.DataInputStream
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicReference
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.io.encoding.Base64
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.serialization.json.Json

private val ZQF1_MAGIC = byteArrayOf(0x5A, 0x51, 0x46, 0x31)

private val frameJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

private val secureRandom = SecureRandom()

private val cachedKey = AtomicReference<ByteArray?>(null)

internal val garlenexFrameEngineDispatcher: CoroutineDispatcher = Dispatchers.IO

/**
 * Header layout: bytes 0–3 magic, byte 4 type (not checked here), bytes 5–16 nonce, bytes 17–20
 * big-endian length. Returns null on wrong magic, on a length outside the allowed range or on a
 * failed tag check; a stream that ends early throws EOFException instead.
 */
internal fun readFrame(key: ByteArray, stream: DataInputStream): ByteArray? {
    val header = ByteArray(21)
    stream.readFully(header)
    if (header[0] != 0x5A.toByte() ||
        header[1] != 0x51.toByte() ||
        header[2] != 0x46.toByte() ||
        header[3] != 0x31.toByte()
    ) return null
    val nonce = header.copyOfRange(5, 17)
    val len = ((header[17].toInt() and 0xff) shl 24) or
        ((header[18].toInt() and 0xff) shl 16) or
        ((header[19].toInt() and 0xff) shl 8) or
        (header[20].toInt() and 0xff)
    // The lower bound equals the 16-byte GCM tag, so an empty payload still gives len 16.
    if (len !in 16..(8 * 1024 * 1024)) return null
    val sealed = ByteArray(len)
    stream.readFully(sealed)
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    return runCatching { cipher.doFinal(sealed) }.getOrNull()
}

/**
 * A 100-byte payload seals to 116 bytes (ciphertext plus tag), giving a 137-byte frame whose
 * length field is 00 00 00 74.
 */
internal fun sealFrame(key: ByteArray, type: Byte, plain: ByteArray): ByteArray {
    val nonce = ByteArray(12).also { secureRandom.nextBytes(it) }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    val sealed = cipher.doFinal(plain)
    val out = ByteArray(21 + sealed.size)
    System.arraycopy(ZQF1_MAGIC, 0, out, 0, 4)
    out[4] = type
    System.arraycopy(nonce, 0, out, 5, 12)
    val len = sealed.size
    out[17] = (len ushr 24).toByte()
    out[18] = (len ushr 16).toByte()
    out[19] = (len ushr 8).toByte()
    out[20] = len.toByte()
    System.arraycopy(sealed, 0, out, 21, sealed.size)
    return out
}

/**
 * Caches the native key only when it is exactly 32 bytes; failures are not cached, so the next
 * call asks again.
 */
private fun sessionKey(): ByteArray? {
    cachedKey.get()?.let { return it }
    val k = runCatching { GarlenexSessionNativeLib.nativeSessionKey() }.getOrNull()
    if (k != null && k.size == 32) {
        cachedKey.set(k)
        return k
    }
    return null
}

internal fun garlenexFrameRoundtrip(
    method: String,
    path: String,
    query: String,
    headers: Map<String, String>,
    body: ByteArray,
): GarlenexFrameHttpResponse? {
    // Returns null when there is no key, when readFrame rejects the reply, or when anything
    // throws, such as connect, I/O, read timeout or JSON errors.
    val key = sessionKey() ?: return null
    return runCatching {
        val req = FramePlainRequest(
            method = method,
            path = path,
            query = query,
            headers = headers,
            bodyB64 = Base64.encode(body),
        )
        val reqFrame = sealFrame(
            key,
            0x01,
            frameJson.encodeToString(FramePlainRequest.serializer(), req).encodeToByteArray(),
        )
        // The 15 s value becomes the socket read timeout; use closes the socket on every path,
        // including the early return below.
        GarlenexLocalSocket.connect(15_000).use { socket ->
            val out = socket.outputStream
            out.write(reqFrame)
            out.flush()
            val respPlain = readFrame(key, DataInputStream(socket.inputStream))
                ?: return null
            val resp = frameJson.decodeFromString(
                FramePlainResponse.serializer(),
                respPlain.decodeToString(),
            )
            GarlenexFrameHttpResponse(
                status = resp.status,
                headers = resp.headers,
                body = Base64.decode(resp.bodyB64),
            )
        }
    }.getOrNull()
}
