/*
 * Declares the key-acquirer type, whose companion signs requests and whose nested exception puts
 * the server's error code in its message.
 */
package com.garlenex.player.zqmf

import com.garlenex.player.internal.CryptoUtils

/**
 * 密钥申请器接口。
 *
 * 使用 appId + appSecret 向密钥服务器申请密钥。
 */
interface KeyAcquirer {

    companion object {
        /**
         * 生成签名。sign = HMAC-SHA256(appSecret, videoId + deviceFP + timestamp)
         */
        fun generateSign(appSecret: String, videoId: String, deviceFP: String, timestamp: Long): String {
            // The parts are joined without separators, and the HMAC keyed by appSecret is returned
            // as hex.
            val data = "$videoId$deviceFP$timestamp"
            return CryptoUtils.toHex(CryptoUtils.hmacSha256(
                appSecret.toByteArray(Charsets.UTF_8),
                data.toByteArray(Charsets.UTF_8)
            ))
        }
    }

    /** 密钥申请异常。 */
    class KeyAcquireException(private val errorCode: String) : RuntimeException("Key acquire failed: $errorCode")
}
