/*
 * Checks signatures on link scope tables against pinned Ed25519 public keys chosen by key id. With
 * the default empty pinned set, every check returns false.
 */
package com.yy.myuko.shared.domain.link

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** 外链范围表的验签。 */
interface ScopeSignatureVerifier {
    /** [keyId] 对应的固定公钥验证 [payload] 的签名；未知 key 或验签失败为 false。 */
    fun verify(keyId: String, payload: ByteArray, signature: ByteArray): Boolean
}

/** 固定公钥集（keyId → Base64 X.509 Ed25519 公钥）；为空时一律验签失败。 */
val LINK_SCOPE_PINNED_KEYS: Map<String, String> = emptyMap()

/** Ed25519 验签，只认 [pinnedKeys] 中的公钥。 */
class Ed25519ScopeSignatureVerifier(
    private val pinnedKeys: Map<String, String>,
) : ScopeSignatureVerifier {
    // An unknown key id returns false at once. Otherwise the Base64 X.509 key is decoded and
    // parsed again on each call, then checked against the signature over payload.
    override fun verify(keyId: String, payload: ByteArray, signature: ByteArray): Boolean {
        val encoded = pinnedKeys[keyId] ?: return false
        // Any exception is turned into false instead of being thrown, such as bad Base64, a
        // malformed key or Ed25519 missing on the platform.
        return runCatching {
            val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(encoded)))
            Signature.getInstance("Ed25519").run {
                initVerify(key)
                update(payload)
                verify(signature)
            }
        }.getOrDefault(false)
    }
}
