/*
 * Registers the Base64 node under a vault-read name with key length 0; the factory ignores the key
 * bytes.
 */
package com.yy.myuko.feature.encryptionsdk.crypto

import com.yy.myuko.feature.encryptionsdk.core.AlgorithmDefinition
import com.yy.myuko.feature.encryptionsdk.core.computeFingerprint
import com.yy.myuko.feature.encryptionsdk.core.registerAlgorithm
import com.yy.myuko.feature.encryptionsdk.security.decryptVaultString

/**
 * Lazily fingerprints the same name and length passed to registration.
 */
private val f03 by lazy { computeFingerprint(decryptVaultString(3u), 0) }

fun registerMagicBase64() {
    registerAlgorithm(AlgorithmDefinition(decryptVaultString(3u), 0) { _ -> Base64Node() })
}
