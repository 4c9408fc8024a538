package com.yy.myuko.feature.devicefingerprint

import com.yy.myuko.core.crypto.hmacSha256
import com.yy.myuko.core.crypto.toHexLowercase
import com.yy.myuko.feature.encryptionsdk.bridge.nativeMaesProcess
import com.yy.myuko.feature.encryptionsdk.bridge.nativeMbase64Process
import kotlinx.serialization.json.Json

/**
 * 设备指纹四步签名核心：纯函数无副作用无状态无持久化。
 *
 * `sign()` 流水线（任一失败 → DeviceFingerprintException 封装 throw）：
 *   1. Json.encodeToString(DeviceContext) → plaintext
 *   2. nativeMaesProcess(hmacSecret[0:16], hmacSecret[16:32], plaintext, isEncrypt=true) → ciphertextBytes
 *   3. nativeMbase64Process(mbase64Table, ciphertextBytes, isEncrypt=true) → headerValue.decodeToString()
 *   4. hmacSha256(hmacSecret, headerValue.encodeToByteArray()) → signature hex 小写
 *
 * 入参校验：
 *   - hmacSecret 必须 32 字节否则 throw IllegalArgumentException
 *   - mbase64Table 必须 64 字节否则 throw IllegalArgumentException
 *
 * 输出：data class Encoded(headerValue: String, signature: String)
 *
 * 方法体用 runCatching { ... }.getOrElse { throw DeviceFingerprintException(..., it) }
 * 封装标准异常，把任意运行期失败统一为可识别的业务异常；入参校验走前置 require()，
 * 直接抛 IllegalArgumentException（与异常统一跳过）。
 */
public class DeviceFingerprintSigner {

    public data class Encoded(
        val headerValue: String,
        val signature: String,
    )

    public fun sign(
        context: DeviceContext,
        hmacSecret: ByteArray,
        mbase64Table: ByteArray,
        json: Json = DefaultJson,
    ): Encoded {
        /**
         * Size checks run before runCatching, so a wrong size surfaces as
         * IllegalArgumentException, not DeviceFingerprintException.
         */
        require(hmacSecret.size == 32) {
            "hmacSecret 必须 32 字节，当前 ${hmacSecret.size}"
        }
        require(mbase64Table.size == 64) {
            "mbase64Table 必须 64 字节，当前 ${mbase64Table.size}"
        }

        return runCatching {
            val plaintextBytes = json.encodeToString(context).encodeToByteArray()

            // The 32-byte secret is split in two: bytes 0..15 are the AES key, bytes 16..31 the
            // IV. The full 32 bytes also key the HMAC below.
            val aesKey = hmacSecret.copyOfRange(0, 16)
            val aesIv = hmacSecret.copyOfRange(16, 32)
            val ciphertextBytes = nativeMaesProcess(aesKey, aesIv, plaintextBytes, true)
            val headerValue = nativeMbase64Process(mbase64Table, ciphertextBytes, true)
                .decodeToString()

            // The HMAC covers the UTF-8 bytes of the header string itself, so the signature
            // matches exactly the text returned as headerValue.
            val hmacRaw = hmacSha256(hmacSecret, headerValue.encodeToByteArray())
            // 32 HMAC-SHA256 bytes become a 64-character lowercase hex string.
            val signature = hmacRaw.toHexLowercase()

            Encoded(headerValue = headerValue, signature = signature)
        }.getOrElse { throwable ->
            throw DeviceFingerprintException("DeviceFingerprintSigner.sign 失败", throwable)
        }
    }

    public companion object {
        // encodeDefaults=false（kotlinx-serialization 默认）
        private val DefaultJson: Json = Json { encodeDefaults = false }
    }
}
