/*
 * Computes request signatures. sign() validates its inputs, tries native signing while
 * useNativeSigning is true, and otherwise falls back to the local MD5. signSelfDerivedOrNull uses
 * an optional registered function instead. Both fields are @Volatile, so a change made on another
 * thread is seen by the next call.
 */
package com.yy.myuko.api.secure

import com.yy.myuko.core.crypto.toHexLowercase
import com.yy.myuko.core.io.DigestAlgorithm
import com.yy.myuko.core.io.digest
import kotlinx.io.bytestring.ByteString

/**
 * 签名工具对象。
 *
 * 本地计算固定使用：
 * `MD5(timestamp + nonce + appId + signSecret)`（小写 hex）。
 */
object ApiSignatureSigner {
    /** 为 true 时优先走 native 签名，native 返回 null 时回退本地 Kotlin 计算。 */
    @Volatile
    private var useNativeSigning = true

    /** 自派生签名函数：入参 `(timestamp, nonce, appId) -> sign`，未设置时为 null。 */
    @Volatile
    private var selfDerivedSigner: ((timestamp: Long, nonce: String, appId: String) -> String?)? = null

    /** 自派生签名的合法长度。 */
    private const val SIGN_LENGTH = 32

    fun sign(timestamp: Long, nonce: String, appId: String, signSecret: String): String {
        // A blank appId, signSecret or nonce throws IllegalArgumentException before any signing
        // path runs.
        require(appId.isNotBlank()) { "appId 不能为空" }
        require(signSecret.isNotBlank()) { "signSecret 不能为空" }
        require(nonce.isNotBlank()) { "nonce 不能为空" }
        if (useNativeSigning) {
            // A non-null native result is returned at once; null falls through to the Kotlin path.
            nativeSignRequestOrNull(timestamp, nonce, appId, signSecret)?.let { return it }
        }
        // The Kotlin path hashes the decimal timestamp first. For example, ts 1000, nonce "ab",
        // appId "x" and secret "s" hash the string "1000abxs".
        return signWithKotlin(timestamp, nonce, appId, signSecret)
    }

    /**
     * 使用自派生签名函数计算签名；函数未设置或结果长度不合法时返回 null，由调用方回退 [sign]。
     */
    fun signSelfDerivedOrNull(timestamp: Long, nonce: String, appId: String): String? {
        require(appId.isNotBlank()) { "appId 不能为空" }
        require(nonce.isNotBlank()) { "nonce 不能为空" }
        selfDerivedSigner?.invoke(timestamp, nonce, appId)?.let {
            // Results of any other length, an empty string included, are dropped and null is
            // returned.
            if (it.length == SIGN_LENGTH) return it
        }
        return null
    }

    /** 本地签名：MD5(timestamp+nonce+appId+signSecret)，返回小写 hex。 */
    internal fun signWithKotlin(timestamp: Long, nonce: String, appId: String, signSecret: String): String =
        ByteString(*(timestamp.toString() + nonce + appId + signSecret).encodeToByteArray()).digest(DigestAlgorithm.MD5).toHexLowercase()
}
