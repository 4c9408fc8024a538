/*
 * Keeps a process-wide map from one-byte algorithm IDs to definitions, plus the IDs in
 * registration order. Registration derives the ID, rejects zero and duplicates, and clears the
 * production cache; lookups read the same map.
 */
package com.yy.myuko.feature.encryptionsdk.core

import com.yy.myuko.feature.encryptionsdk.platform.sha256
import com.yy.myuko.feature.encryptionsdk.security.decryptVaultString
import kotlin.UByte

private val registry = mutableMapOf<UByte, AlgorithmDefinition>()
private val knownIDs = mutableListOf<UByte>()

/**
 * XORs every hash byte of "prefix.name.keyLength" into one byte, so IDs lie in 0..255 and
 * different names can collide; for example, bytes 0x0F and 0xF0 alone fold to 0xFF.
 */
fun computeFingerprint(name: String, keyLength: Int): UByte {
    val input = "${decryptVaultString(12u)}.$name.$keyLength"
    val hash = sha256(input.encodeToByteArray())
    return hash.fold(0u.toUByte()) { acc, b -> acc xor b.toUByte() }
}

fun registerAlgorithm(def: AlgorithmDefinition) {
    // With an empty name, the caller's preset id is kept.
    if (def.name.isNotEmpty()) {
        def.id = computeFingerprint(def.name, def.keyLength)
    }
    require(def.id != 0u.toUByte()) { "algorithm ID 0 is reserved (check name field)" }
    // A collision is rejected rather than overwriting the earlier entry.
    require(def.id !in registry) {
        "algorithm ID ${def.id} (0x${def.id.toString(16)}) already registered (collision for \"${def.name}\")"
    }
    registry[def.id] = def
    knownIDs += def.id
    invalidateProdCache()
}

fun getAlgorithm(b: UByte): AlgorithmDefinition? = registry[b]

/**
 * 返回已注册算法的 ID 副本。
 */
fun availableAlgorithms(): List<UByte> = knownIDs.toList()
