/*
 * Turns a HotplugArc1SignRequest into an ARC1-HMAC-SHA256 Authorization value through a fixed
 * chain. It validates the inputs, builds the canonical request, hashes it into the string to sign,
 * and HMACs that with a key derived from appSecret and the UTC date. It then formats the header.
 * Every intermediate string is returned, so a mismatch can be traced to a single stage.
 */
package com.yy.myuko.component.hotplug

import com.yy.myuko.core.crypto.hmacSha256
import com.yy.myuko.core.crypto.toHexLowercase

/**
 * 计算 ARC1 hot-fix 请求签名。
 *
 * 该对象无状态；时间、nonce 和 body 都由调用方提供。
 */
internal object HotplugArc1Signer {
    fun sign(
        request: HotplugArc1SignRequest,
        appSecret: String,
    ): HotplugArc1SignResult {
        // All four checks throw IllegalArgumentException. HotplugArc1Auth skips signing for blank
        // credentials before it reaches this point.
        require(request.appId.isNotBlank()) { "hotplug.appId 不能为空" }
        require(appSecret.isNotBlank()) { "hotplug.appSecret 不能为空" }
        require(request.timestampSeconds > 0) { "X-Arc-Timestamp 必须为正数" }
        require(request.nonce.isNotBlank()) { "X-Arc-Nonce 不能为空" }

        val timestamp = request.timestampSeconds.toString()
        val date = utcDateString(request.timestampSeconds)
        // Entries are sorted on lowercased keys.
        val sortedHeaders = request.signedHeaders.entries.sortedBy { it.key.lowercase() }
        val signedHeaders = sortedHeaders.joinToString(";") { (name, _) -> name.lowercase() }
        // Only leading and trailing whitespace is trimmed, so "  a b " is signed as "a b".
        val canonicalHeaders = sortedHeaders.joinToString(separator = "") { (name, value) ->
            "${name.lowercase()}:${value.trim()}\n"
        }
        val canonicalRequest = buildString {
            // 方法与路径不做额外 trim，任何额外格式化都会改变签名。
            append(request.method.uppercase()).append('\n')
            append(request.path.ifEmpty { "/" }).append('\n')
            append(request.sortedQuery).append('\n')
            // 每个 header 行自带换行，块后再接一个分隔换行。
            append(canonicalHeaders).append('\n')
            append(signedHeaders).append('\n')
            // 使用请求体的 SHA-256 摘要。
            append(sha256Hex(request.body))
        }

        // The scope ties the signature to one UTC day and the hot-fix service, and it appears both
        // in the string to sign and in the Credential field.
        val scope = "$date/hot-fix/arc1_request"
        val stringToSign = listOf(
            "ARC1-HMAC-SHA256",
            timestamp,
            scope,
            sha256Hex(canonicalRequest.encodeToByteArray()),
        ).joinToString("\n")
        val signature = toHexLowercase(
            hmacSha256(
                deriveSigningKey(appSecret, date),
                stringToSign.encodeToByteArray(),
            ),
        )
        val authorization = buildString {
            append("ARC1-HMAC-SHA256")
            append(" Credential=")
            append(request.appId)
            append('/')
            append(scope)
            append(", SignedHeaders=")
            append(signedHeaders)
            append(", Signature=")
            append(signature)
        }
        return HotplugArc1SignResult(
            timestamp = timestamp,
            date = date,
            signedHeaders = signedHeaders,
            canonicalRequest = canonicalRequest,
            stringToSign = stringToSign,
            signature = signature,
            authorization = authorization,
        )
    }

    /**
     * signing key 只由 appSecret、日期、服务与版本派生，与单次请求的 body 无关。
     */
    private fun deriveSigningKey(
        appSecret: String,
        date: String,
    ): ByteArray {
        // Three HMAC steps are chained: the prefixed secret keys the date, that output keys
        // "hot-fix", and that output in turn keys "arc1_request".
        val signingDate = hmacSha256(
            "ARC1$appSecret".encodeToByteArray(),
            date.encodeToByteArray(),
        )
        val signingService = hmacSha256(
            signingDate,
            "hot-fix".encodeToByteArray(),
        )
        return hmacSha256(
            signingService,
            "arc1_request".encodeToByteArray(),
        )
    }
}
