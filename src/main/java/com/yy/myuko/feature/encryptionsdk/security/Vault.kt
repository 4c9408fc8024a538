package com.yy.myuko.feature.encryptionsdk.security

import com.yy.myuko.feature.encryptionsdk.platform.sha256

/**
 * Runtime vault: a store of XOR-encrypted strings keyed by id. Entries are decrypted lazily
 * on first lookup and the plaintext is cached on the entry.
 *
 *   - [S] — look up by id; lazily decrypt (at most once per entry)
 *   - [vaultRegister] — register an encrypted entry
 */

private val vaultKey: ByteArray by lazy {
    // placeholder key material
    sha256(byteArrayOf() + byteArrayOf())
}

private val vault: MutableMap<UShort, VaultEntry> = mutableMapOf()

/**
 * Lazily decrypt a vault entry into plaintext; returns "" for an unknown id. The first call per
 * id decrypts; later calls return the cached String.
 */
fun S(id: UShort): String {
    val entry = vault[id] ?: return ""
    entry.cached?.let { return it }
    synchronized(entry) {
        entry.cached?.let { return it }
        val plain = xorDecrypt(entry.data, vaultKey).decodeToString()
        entry.cached = plain
        return plain
    }
}

/**
 * Registers an encrypted vault entry under [id].
 */
fun vaultRegister(id: UShort, encrypted: ByteArray) {
    vault[id] = VaultEntry(encrypted)
}

private fun xorDecrypt(
    data: ByteArray,
    key: ByteArray,
): ByteArray = xorEncrypt(data, key)

private fun xorEncrypt(
    data: ByteArray,
    key: ByteArray,
): ByteArray {
    val out = ByteArray(data.size)
    for (i in data.indices) {
        out[i] = (data[i].toInt() xor key[i % key.size].toInt()).toByte()
    }
    return out
}
