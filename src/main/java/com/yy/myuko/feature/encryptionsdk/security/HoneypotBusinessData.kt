package com.yy.myuko.feature.encryptionsdk.security

/**
 * Fabricates fake business values (resolve signature, play URL, exchange response and
 * exchange token) for honeypot responses.
 *
 * All cryptographic-looking material is derived with [honeypotSignHMAC] keyed by the fake
 * salt / fake master key.
 */
object HoneypotBusinessData {
    /**
     * Produces a fake resolve signature for `videoId`/`episodeNum`/`quality`:
     * the first 16 bytes of the HMAC over the input, hex-encoded.
     */
    fun fakeResolveSignature(
        videoId: String,
        episodeNum: Int,
        quality: String
    ): String {
        val input = "$videoId|$episodeNum|$quality|resolve".encodeToByteArray()
        val hmac = honeypotSignHMAC(input, fakeConfigSalt)
        return hmac.copyOfRange(0, 16).toHex()
    }

    /**
     * Produces a fake HLS play URL. The path shard is the first 12 bytes of an HMAC over
     * `videoId|episodeNum`; `exp` is two hours after [timestamp] (in seconds).
     */
    fun fakePlayUrl(
        videoId: String,
        episodeNum: Int,
        quality: String,
        timestamp: Long
    ): String {
        val shard = honeypotSignHMAC(
            "$videoId|$episodeNum".encodeToByteArray(), fakeConfigSalt
        ).copyOfRange(0, 12).toHex()
        val sign = fakeResolveSignature(videoId, episodeNum, quality)
        val exp = (timestamp / 1000) + 7200
        return "https://cdn-edge.video-media.example/hls/$shard/$quality/index.m3u8?sign=$sign&exp=$exp"
    }

    /**
     * Produces a fake exchange response JSON embedding [fakePlayUrl] and [fakeExchangeToken].
     */
    fun fakeExchangeResponseJson(
        videoId: String,
        episodeNum: Int,
        quality: String,
        timestamp: Long
    ): String {
        val playUrl = fakePlayUrl(videoId, episodeNum, quality, timestamp)
        val token = fakeExchangeToken(videoId, episodeNum, timestamp)
        return """{"code":0,"msg":"ok","data":{"isClientParse":false,"playUrl":"$playUrl","exchangeToken":"$token","quality":"$quality","expiresIn":7200}}"""
    }

    /**
     * Produces a fake exchange token:
     * `"$timestamp:" + hex(hmac1[0..16)) + hex(hmac2[0..16))`, where
     * hmac1 = HMAC(input, fakeConfigSalt) and hmac2 = HMAC(hmac1, fakeMasterKey).
     */
    fun fakeExchangeToken(videoId: String, episodeNum: Int, timestamp: Long): String {
        val inputStr = "$videoId|$episodeNum|$timestamp|exchange"
        val inputBytes = inputStr.encodeToByteArray()
        val hmac1 = honeypotSignHMAC(inputBytes, fakeConfigSalt)
        val hmacForEncrypt = honeypotSignHMAC(hmac1, fakeMasterKey)
        return "${timestamp}:${hmac1.copyOfRange(0, 16).toHex()}${hmacForEncrypt.copyOfRange(0, 16).toHex()}"
    }

    private val HEX = "0123456789abcdef".toCharArray()

    private fun ByteArray.toHex(): String {
        val out = CharArray(size * 2)
        var i = 0
        while (i < size) {
            val v = this[i].toInt() and 0xFF
            out[i * 2] = HEX[v ushr 4]
            out[i * 2 + 1] = HEX[v and 0x0F]
            i++
        }
        return out.concatToString()
    }
}
