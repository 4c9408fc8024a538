/*
 * Pairs the i-th algorithm ID with the i-th key and builds each node through the registry's
 * factory.
 */
package com.yy.myuko.feature.encryptionsdk.core

import kotlin.UByte

/**
 * 按算法 ID 将密钥字节转换为算法链节点列表。
 */
fun buildChainFromKeys(algoIDs: List<UByte>, keys: List<ByteArray>): Chain {
    // Extra keys are ignored; too few keys fail before any factory runs.
    require(keys.size >= algoIDs.size) {
        "not enough keys (${keys.size}) for ${algoIDs.size} algorithms"
    }
    val nodes = algoIDs.mapIndexed { i, id ->
        val alg = getAlgorithm(id) ?: error("algorithm 0x${id.toString(16)} not found")
        alg.factory(keys[i])
    }
    return Chain(nodes)
}
