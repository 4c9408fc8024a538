/*
 * Registers the ChaCha20 node under a vault-read name with key length 44; nodes are built only
 * from exactly 44 key bytes.
 */
package com.yy.myuko.feature.encryptionsdk.crypto

import com.yy.myuko.feature.encryptionsdk.core.AlgorithmDefinition
import com.yy.myuko.feature.encryptionsdk.core.computeFingerprint
import com.yy.myuko.feature.encryptionsdk.core.registerAlgorithm
import com.yy.myuko.feature.encryptionsdk.security.decryptVaultString

/**
 * Lazily fingerprints the same name and length passed to registration.
 */
private val f05 by lazy { computeFingerprint(decryptVaultString(5u), 44) }

fun registerMagicChaCha20() {
    registerAlgorithm(AlgorithmDefinition(decryptVaultString(5u), 44) { key ->
        require(key.size == 44) { decryptVaultString(10u) }
        ChaCha20Node(key)
    })
}
