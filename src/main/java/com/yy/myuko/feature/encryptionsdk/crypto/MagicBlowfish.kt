/*
 * Registers the Blowfish node under a vault-read name with key length 16; nodes are built only
 * from exactly 16 key bytes.
 */
package com.yy.myuko.feature.encryptionsdk.crypto

import com.yy.myuko.feature.encryptionsdk.core.AlgorithmDefinition
import com.yy.myuko.feature.encryptionsdk.core.computeFingerprint
import com.yy.myuko.feature.encryptionsdk.core.registerAlgorithm
import com.yy.myuko.feature.encryptionsdk.security.decryptVaultString

/**
 * Lazily fingerprints the same name and length passed to registration.
 */
private val f06 by lazy { computeFingerprint(decryptVaultString(6u), 16) }

fun registerMagicBlowfish() {
    registerAlgorithm(AlgorithmDefinition(decryptVaultString(6u), 16) { key ->
        require(key.size == 16) { decryptVaultString(11u) }
        BlowfishNode(key)
    })
}
