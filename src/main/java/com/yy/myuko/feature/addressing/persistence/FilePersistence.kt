package com.yy.myuko.feature.addressing.persistence

import com.yy.myuko.feature.addressing.Persistence
import java.util.concurrent.atomic.AtomicReference
import kotlinx.io.buffered
import kotlinx.io.files.FileSystem
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readByteArray

/**
 * A [Persistence] that stores one file per key under [baseDir].
 *
 * Reads are served from an in-memory cache that is filled on the first
 * [load] of a key (or by [preload]). Each [store] writes to a
 * `<name>.tmp` sibling and then replaces the target; the cache update is
 * a CAS-loop on an [AtomicReference], so concurrent updates to different
 * keys never lose a cache entry — each writer extends (rather than
 * replaces) the cache snapshot.
 *
 * The cached arrays are shared, so [load] returns a defensive copy and
 * [store] caches a copy of the stored value.
 */
class FilePersistence(
    private val baseDir: Path,
    private val fs: FileSystem = SystemFileSystem,
    private val onDiskRead: (key: String) -> Unit = {},
) : Persistence {
    private val cache = AtomicReference<Map<String, ByteArray?>>(emptyMap())

    init {
        fs.createDirectories(baseDir, mustCreate = false)
    }

    private fun pathFor(key: String): Path {
        require(key.split('/').none { it == ".." }) { "key contains path traversal: $key" }
        var p = baseDir
        for (part in key.split('/').filter { it.isNotEmpty() }) {
            p = Path(p, part)
        }
        return p
    }

    /**
     * Add every file under [dir] to the in-memory map if absent, recursing
     * into sub-directories. A directory that can't be listed or a file that
     * can't be read is skipped; other valid files keep loading.
     */
    private fun walk(dir: Path, prefix: String) {
        val entries = runCatching { fs.list(dir) }.getOrNull() ?: return
        for (entry in entries) {
            val key = if (prefix.isEmpty()) entry.name else "$prefix/${entry.name}"
            val isDir = fs.metadataOrNull(entry)?.isDirectory ?: continue
            when {
                isDir -> {
                    walk(entry, key)
                }
                entry.name.endsWith(".tmp") -> {
                    continue
                }
                else -> {
                    val bytes = runCatching { readOrNull(entry) }.getOrNull() ?: continue
                    putIfAbsent(key, bytes)
                }
            }
        }
    }

    /** Unconditionally write [key] → [value] into the cache via CAS. */
    private fun put(
        key: String,
        value: ByteArray?,
    ) {
        while (true) {
            val current = cache.get()
            val updated = current + (key to value)
            if (cache.compareAndSet(current, updated)) return
        }
    }

    /**
     * Install [value] only if [key] has no cache entry. Returns the value
     * that's now cached — either the freshly-installed [value], or a
     * pre-existing entry if a concurrent write beat us to it. Used by
     * the [load] path so that a miss doesn't clobber a concurrent store.
     */
    private fun putIfAbsent(
        key: String,
        value: ByteArray?,
    ): ByteArray? {
        while (true) {
            val current = cache.get()
            if (current.containsKey(key)) return current[key]
            val updated = current + (key to value)
            if (cache.compareAndSet(current, updated)) return value
        }
    }

    private fun readOrNull(p: Path): ByteArray? {
        if (!fs.exists(p)) return null
        return fs.source(p).buffered().use { it.readByteArray() }
    }

    override fun load(key: String): ByteArray? {
        val p = pathFor(key)
        val snapshot = cache.get()
        if (snapshot.containsKey(key)) return snapshot[key]?.copyOf()
        onDiskRead(key)
        // First caller to observe the miss reads from disk and installs.
        // A concurrent writer may have beaten us — putIfAbsent honours
        // whatever is already cached so we never clobber a store.
        val fromDisk = readOrNull(p)
        return putIfAbsent(key, fromDisk)?.copyOf()
    }

    /**
     * Walks [baseDir] recursively and adds every non-`.tmp` file to the cache
     * under its relative key, without replacing entries that are already cached.
     */
    fun preload() = walk(baseDir, "")

    override fun remove(key: String) {
        fs.delete(pathFor(key), mustExist = false)
        put(key, null)
    }

    override fun store(
        key: String,
        value: ByteArray,
    ) {
        val p = pathFor(key)
        p.parent?.let { fs.createDirectories(it, mustCreate = false) }
        val tmp = Path(p.parent ?: baseDir, p.name + ".tmp")
        fs.sink(tmp).buffered().use { it.write(value) }
        replaceFile(fs, tmp, p)
        put(key, value.copyOf())
    }
}
