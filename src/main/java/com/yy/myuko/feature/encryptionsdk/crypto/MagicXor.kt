/*
 * Registers the XOR node under a vault-read name with key length 8; nodes are built only from
 * exactly 8 key bytes.
 */
package com.yy.myuko.feature.encryptionsdk.crypto

import com.yy.myuko.feature.encryptionsdk.core.AlgorithmDefinition
import com.yy.myuko.feature.encryptionsdk.core.computeFingerprint
import com.yy.myuko.feature.encryptionsdk.core.registerAlgorithm
import com.yy.myuko.feature.encryptionsdk.security.decryptVaultString

/**
 * Lazily fingerprints the same name and length passed to registration.
 */
private val f01 by lazy { computeFingerprint(decryptVaultString(1u), 8) }

fun registerMagicXor() {
    registerAlgorithm(AlgorithmDefinition(decryptVaultString(1u), 8) { key ->
        require(key.size == 8) { decryptVaultString(7u) }
        XorNode(key)
    })
}
