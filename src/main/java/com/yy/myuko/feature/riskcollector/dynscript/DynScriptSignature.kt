/*
 * Ed25519 signature checks and the SHA-256 hex digest used by the script loader. verifyAny decodes
 * the Base64 signature once and tries each key in order, stopping at the first that verifies. An
 * empty key list or an undecodable signature gives false. Every failure inside verify, including
 * an algorithm the platform lacks, counts as false rather than throwing.
 */
package com.yy.myuko.feature.riskcollector.dynscript

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Ed25519 验签：[keys] 中任一公钥验过即为 true；公钥或签名无法解码时按不过计。 */
internal object DynScriptSignature {
    // X.509 SubjectPublicKeyInfo prefix of an Ed25519 key; a raw 32-byte key is wrapped in it.
    private val ED25519_X509_PREFIX = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    fun verifyAny(keys: List<String>, message: ByteArray, sigB64: String): Boolean {
        val signature = runCatching { Base64.getDecoder().decode(sigB64.trim()) }.getOrNull() ?: return false
        return keys.any { key -> verify(key, message, signature) }
    }

    private fun verify(keyB64: String, message: ByteArray, signature: ByteArray): Boolean = runCatching {
        val raw = Base64.getDecoder().decode(keyB64.trim())
        // Keys of any other length pass through unchanged and must already be X.509 encoded.
        val encoded = if (raw.size == 32) ED25519_X509_PREFIX + raw else raw
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(encoded))
        Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(message)
            verify(signature)
        }
    }.getOrDefault(false)

    /**
     * Each byte becomes two lowercase hex digits: adding 0x100 gives three hex digits whose
     * leading 1 is dropped, e.g. 0x0a → 0x10a → "10a" → "0a".
     */
    fun sha256Hex(content: String): String =
        MessageDigest.getInstance("SHA-256").digest(content.encodeToByteArray())
            .joinToString("") { ((it.toInt() and 0xff) + 0x100).toString(16).substring(1) }
}
