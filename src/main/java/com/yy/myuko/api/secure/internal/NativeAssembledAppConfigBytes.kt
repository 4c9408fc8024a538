/*
 * Keeps five hex segments and decodes each to bytes only when first read, then hands the bytes to
 * two native bridge calls. deriveCandidateKeys decodes only the four 16-character payloads, and
 * resolve decodes only payloadV. A bad segment therefore throws IllegalArgumentException on first
 * use, not at construction.
 */
package com.yy.myuko.api.secure.internal

import com.yy.myuko.feature.encryptionsdk.bridge.nativeBootstrapAssembleVersion
import com.yy.myuko.feature.encryptionsdk.bridge.nativeBootstrapDeriveCandidateKeys

/**
 * 用 native 层拼装 [AppConfigBytes]。
 *
 * JVM 侧只负责把各段 hex 懒解码为字节，其余全部交给 native：
 *  - deriveCandidateKeys：4 段 payload 与 appId、nonce 一并交给 `nativeBootstrapDeriveCandidateKeys` 得到候选密钥；
 *  - resolve            ：payload_v 交给 `nativeBootstrapAssembleVersion` 解出 version。
 */
internal class NativeAssembledAppConfigBytes(
    private val payload0Hex: String,
    private val payload1Hex: String,
    private val payload2Hex: String,
    private val payload3Hex: String,
    private val payloadVHex: String,
) : AppConfigBytes {

    /**
     * 16 hex characters decode to 8 bytes. A failed decode is not cached, so each later access
     * runs the check again and throws again.
     */
    private val payload0: ByteArray by lazy { decodeSegment(payload0Hex, 16, "payload_0") }
    private val payload1: ByteArray by lazy { decodeSegment(payload1Hex, 16, "payload_1") }
    private val payload2: ByteArray by lazy { decodeSegment(payload2Hex, 16, "payload_2") }
    private val payload3: ByteArray by lazy { decodeSegment(payload3Hex, 16, "payload_3") }
    /**
     * 8 hex characters decode to 4 bytes.
     */
    private val payloadV: ByteArray by lazy { decodeSegment(payloadVHex, 8, "payload_v") }

    private fun decodeSegment(hex: String, expectedLength: Int, name: String): ByteArray {
        // The length is checked before the content, so "abc" fails here for its length. A string
        // of the right length with bad characters fails further down.
        require(hex.length == expectedLength) {
            "$name 必须为 $expectedLength 字符 hex，实际 ${hex.length}。若 api.security.enabled=false 不该走到这里——请检查 " +
                "KtorApiExtender 守卫与 install lambda 中 BootstrapManager 的 resolve 路径。"
        }
        return try {
            hex.hexToByteArray()
        } catch (e: IllegalArgumentException) {
            // Rethrows with the segment name and keeps the original exception as the cause.
            throw IllegalArgumentException("$name 含非法 hex 字符", e)
        }
    }

    /**
     * Reading payload0 through payload3 here is what first decodes them.
     */
    override fun deriveCandidateKeys(appId: String, nonce: Long): List<ByteArray> =
        nativeBootstrapDeriveCandidateKeys(payload0, payload1, payload2, payload3, appId, nonce)

    override fun resolve(): AppConfigBytes.Resolved = AppConfigBytes.Resolved(nativeBootstrapAssembleVersion(payloadV))
}
