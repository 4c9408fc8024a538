/*
 * Keeps each value in its own file and mirrors reads in an in-memory map, all under one lock. The
 * meta Settings acts as the index: a key exists only while it has a size entry, and a global
 * counter stamps each write so that trim can evict in write order.
 */
package com.yy.myuko.shared.data.cache

import com.russhwolf.settings.Settings
import com.yy.myuko.core.io.SystemPath
import com.yy.myuko.core.io.createDirectories
import com.yy.myuko.core.io.delete
import com.yy.myuko.core.io.exists
import com.yy.myuko.core.io.readText
import com.yy.myuko.core.io.resolve
import com.yy.myuko.core.io.writeText

/**
 * 以文件为存储的后端：每个键一个文件放在 [dir] 下，[meta] 记各键的文件名、大小与写入序号。
 * 总大小超过 [maxBytes] 时从最早写入的键删起。
 */
class FileRawCacheBackend(
    private val dir: SystemPath,
    private val maxBytes: Long,
    private val meta: Settings,
) : RawCacheBackend {
    private val lock = Any()
    private val memory = HashMap<String, String>()

    /**
     * Serves from memory first. A key with no size entry returns null without touching disk, and
     * an unreadable file drops the key's index entries.
     */
    override fun get(key: String): String? = synchronized(lock) {
        memory[key]?.let { return it }
        if (!meta.hasKey(sizeKey(key))) return null
        val text = runCatching { file(key).readText() }.getOrNull() ?: run {
            forget(key)
            return null
        }
        memory[key] = text
        text
    }

    /**
     * If writing the file fails, nothing else changes. The stored size is the UTF-8 byte count,
     * and each write takes the next counter value, so rewriting a key makes it the newest.
     */
    override fun put(key: String, value: String) = synchronized(lock) {
        runCatching {
            dir.createDirectories()
            file(key).writeText(value)
        }.onFailure { return }
        memory[key] = value
        meta.putLong(sizeKey(key), value.encodeToByteArray().size.toLong())
        val seq = meta.getLong(SEQ, 0L) + 1
        meta.putLong(SEQ, seq)
        meta.putLong(seqKey(key), seq)
        trim()
    }

    override fun remove(key: String) = synchronized(lock) {
        runCatching { if (file(key).exists()) file(key).delete() }
        forget(key)
    }

    override fun keys(): Set<String> = synchronized(lock) {
        meta.keys.filter { it.startsWith(SIZE_PREFIX) }.map { it.removePrefix(SIZE_PREFIX) }.toSet()
    }

    override fun warmUp(): Int = keys().count { get(it) != null }

    private fun trim() {
        var total = keys().sumOf { meta.getLong(sizeKey(it), 0L) }
        if (total <= maxBytes) return
        // Evicts the oldest write first. Example: with maxBytes 100, a=60 (seq 1) and b=50 (seq 2)
        // give a total of 110, so a is deleted and the remaining 50 stops the loop. A single value
        // larger than maxBytes is deleted as well.
        for (key in keys().sortedBy { meta.getLong(seqKey(it), 0L) }) {
            if (total <= maxBytes) break
            total -= meta.getLong(sizeKey(key), 0L)
            runCatching { if (file(key).exists()) file(key).delete() }
            forget(key)
        }
    }

    private fun forget(key: String) {
        memory.remove(key)
        meta.remove(sizeKey(key))
        meta.remove(seqKey(key))
    }

    /** File names are the key's hex hash plus its length, so any key maps to a safe name. */
    private fun file(key: String): SystemPath = dir.resolve("${key.hashCode().toUInt().toString(16)}_${key.length}.json")

    private fun sizeKey(key: String) = SIZE_PREFIX + key

    private fun seqKey(key: String) = "seq:$key"

    private companion object {
        const val SIZE_PREFIX = "size:"
        const val SEQ = "seq"
    }
}
