/*
 * Signs a string with a device-bound EC key kept under one alias in the Android Keystore,
 * generating the key pair the first time it is needed. The whole signing sequence sits inside
 * runCatching, so any keystore or signature exception becomes a logged null result instead of a
 * throw.
 */
package com.yy.myuko.application.risk

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.ad.renderproof.AdRenderProofSigner
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature

/**
 * 以 Android Keystore 中的设备 EC 密钥（P-256，首次使用时生成）对渲染证明做 SHA256withECDSA 签名，
 * 签名以无换行 Base64 返回；Keystore 不可用或签名失败时返回 null。
 */
class AndroidAdRenderProofSigner : AdRenderProofSigner {
    private val log = logger("AdRenderProof")

    override fun sign(blob: String): String? = runCatching {
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(privateKey())
        // The blob is signed as its UTF-8 bytes, so a checker has to rebuild the identical string.
        signature.update(blob.toByteArray(Charsets.UTF_8))
        Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }.onFailure { log.w(it) { "render proof sign failed" } }.getOrNull()

    /**
     * Synchronized so that concurrent first calls cannot both miss the alias and each generate a
     * key pair under it.
     */
    @Synchronized
    private fun privateKey(): PrivateKey {
        // The Android Keystore must be loaded with null before it can be queried; an existing key
        // under the alias is returned as is.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(ALIAS, null) as? PrivateKey)?.let { return it }
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .build(),
        )
        // Keys generated by the Android Keystore provider are stored under the alias, so later
        // calls find this key through getKey.
        return generator.generateKeyPair().private
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val ALIAS = "ad_render_proof"
    }
}
