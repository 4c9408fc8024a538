/*
 * Requests a video key from a key server with one POST and decrypts it locally. acquire makes a
 * nonce, buildRequestBody turns it into a signed JSON body, and on a non-200 status
 * parseErrorResponse throws a KeyAcquireException. On 200, parseResponse reads the reply, zqmUrl
 * and indexNonce are stored in instance fields, and decryptVideoKey reverses AES-CBC using a key
 * and IV both derived by HMAC from appSecret. The same nonce must reach both the request body and
 * the IV derivation. getLastZqmUrl reflects only the latest successful acquire.
 */
package com.garlenex.player.zqmf

import com.garlenex.player.internal.drm.VideoKey
import com.garlenex.player.net.SecureNetworkClient
import java.io.IOException

/**
 * HTTP 密钥申请实现。
 *
 * POST {keyServerUrl}{acquirePath}，返回 AcquireResponse。
 * 解密 encryptedVideoKey 得到视频密钥，传输 IV 由请求 nonce 派生。
 */
class HttpKeyAcquirer(
    private val keyServerUrl: String,
    private val acquirePath: String = "/key/acquire"
) : KeyAcquirer {

    /**
     * The path is appended directly to keyServerUrl, so it must begin with a slash and may not
     * contain '?', '#' or '..'.
     */
    init {
        require(acquirePath.startsWith("/")) { "acquirePath must start with '/'" }
        require(!acquirePath.contains("?") && !acquirePath.contains("#") && !acquirePath.contains("..")) {
            "acquirePath contains invalid characters"
        }
    }

    private var lastIndexNonce = ""
    private var lastZqmUrl = ""

    /**
     * 申请密钥并解密。
     * @return 解密后的 VideoKey
     */
    fun acquire(
        videoId: String,
        appId: String,
        deviceFP: String,
        appSecret: String
    ): VideoKey {
        // A UUID without dashes is 32 hex characters and take(16) keeps 16 of them; this one nonce
        // feeds both the request body and decryptVideoKey.
        val requestNonce = java.util.UUID.randomUUID().toString().replace("-", "").take(16)
        val requestBody = buildRequestBody(videoId, appId, deviceFP, appSecret, "1080P", "H264", requestNonce)

        val conn = SecureNetworkClient.openConnection("$keyServerUrl$acquirePath", requirePinning = true)
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/octet-stream")
        conn.doOutput = true
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000

        // use closes the writer, which flushes the body before responseCode is read.
        java.io.OutputStreamWriter(conn.outputStream).use { it.write(requestBody) }

        try {
            val responseCode = conn.responseCode
            if (responseCode != 200) {
                // A missing or unreadable error stream yields an empty body, so the error code
                // falls back to HTTP_<status>.
                val errorBody = try { conn.errorStream?.readBytes()?.decodeToString() ?: "" } catch (_: IOException) { "" }
                // Returns Nothing, so a non-200 status never reaches the success path.
                parseErrorResponse(errorBody, responseCode)
            }

            val responseBody = conn.inputStream.use { it.readBytes().decodeToString() }
            val response = parseResponse(responseBody)
            // Stored before decryption, so these fields change even if decryptVideoKey then
            // throws.
            lastIndexNonce = response.indexNonce
            lastZqmUrl = response.zqmUrl

            // 解密 encryptedVideoKey（使用相同 nonce 的 transport IV）
            val videoKey = decryptVideoKey(response.encryptedVideoKey, appSecret, deviceFP, videoId, requestNonce)
            // expiresIn is in seconds: 3600 gives now plus 3,600,000 ms, and a missing field
            // parses as 0, giving an expiry of now.
            val expiresAt = System.currentTimeMillis() + response.expiresIn * 1000L

            return VideoKey(videoId = videoId, keyBytes = videoKey, expiresAt = expiresAt)
        } finally {
            conn.disconnect()
        }
    }

    /** 获取最后一次申请返回的 zqmUrl。 */
    fun getLastZqmUrl(): String = lastZqmUrl

    /** 请求响应数据。 */
    data class AcquireResponse(
        val zqmUrl: String,
        val encryptedVideoKey: String,
        val indexNonce: String,
        val expiresIn: Int
    )

    companion object {
        /** 构建 JSON 请求体。 */
        fun buildRequestBody(
            videoId: String, appId: String, deviceFP: String, appSecret: String,
            definition: String, codec: String, nonce: String
        ): String {
            val timestamp = System.currentTimeMillis() / 1000
            // acquire always passes a non-empty nonce, so a fresh one is made here only for other
            // callers.
            val reqNonce = nonce.ifEmpty { java.util.UUID.randomUUID().toString().replace("-", "").take(16) }
            // The signature covers videoId, deviceFP and timestamp only, not appId or the nonce.
            val sign = KeyAcquirer.generateSign(appSecret, videoId, deviceFP, timestamp)

            val gson = com.google.gson.Gson()
            val map = mapOf(
                "appId" to appId,
                "videoId" to videoId,
                "deviceFp" to deviceFP,
                "timestamp" to timestamp,
                "nonce" to reqNonce,
                "sign" to sign,
                "definition" to definition,
                "codec" to codec
            )
            return gson.toJson(map)
        }

        /** 解析 JSON 响应。 */
        fun parseResponse(json: String): AcquireResponse {
            // Absent fields default to empty strings or 0 instead of failing.
            val p = com.garlenex.player.internal.SimpleJsonParser
            return AcquireResponse(
                zqmUrl = p.extractString(json, "zqmUrl") ?: "",
                encryptedVideoKey = p.extractString(json, "encryptedVideoKey") ?: "",
                indexNonce = p.extractString(json, "indexNonce") ?: "",
                expiresIn = p.extractInt(json, "expiresIn") ?: 0
            )
        }

        fun parseErrorResponse(json: String, httpCode: Int): Nothing {
            // Uses the body's code field, else for example HTTP_503 when the status is 503.
            val code = com.garlenex.player.internal.SimpleJsonParser.extractString(json, "code")
                ?: "HTTP_$httpCode"
            throw KeyAcquirer.KeyAcquireException(code)
        }

        /**
         * 解密 encryptedVideoKey。
         *
         * 传输解密的 IV 基于请求 nonce 派生，
         * 与索引段密钥解密的 IV（使用 indexNonce）分离。
         */
        fun decryptVideoKey(
            encHex: String, appSecret: String, deviceFP: String, videoId: String = "", nonce: String = ""
        ): ByteArray {
            // With NoPadding, the decoded ciphertext must be a multiple of 16 bytes or doFinal
            // throws.
            val ciphertext = com.garlenex.player.internal.CryptoUtils.fromHex(encHex)
            // encKey = HMAC-SHA256(appSecret, deviceFP)[:16]
            val encKey = com.garlenex.player.internal.drm.VideoKey.hmacSha256(
                appSecret.toByteArray(Charsets.UTF_8),
                deviceFP.toByteArray(Charsets.UTF_8)
            ).copyOf(16)
            // encIV = HMAC-SHA256(appSecret, videoId + ":" + nonce + ":transport-iv")[:16]
            val ivDataStr = if (nonce.isNotEmpty()) {
                "$videoId:$nonce:transport-iv"
            } else {
                "$videoId:transport-iv"
            }
            // For videoId v1 and nonce ab12 the IV input is v1:ab12:transport-iv; with an empty
            // nonce it is v1:transport-iv.
            val encIV = com.garlenex.player.internal.drm.VideoKey.hmacSha256(
                appSecret.toByteArray(Charsets.UTF_8),
                ivDataStr.toByteArray(Charsets.UTF_8)
            ).copyOf(16)

            val cipher = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding")
            cipher.init(
                javax.crypto.Cipher.DECRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(encKey, "AES"),
                javax.crypto.spec.IvParameterSpec(encIV)
            )
            // No padding is stripped, so the returned key is as long as the ciphertext.
            return cipher.doFinal(ciphertext)
        }
    }
}
