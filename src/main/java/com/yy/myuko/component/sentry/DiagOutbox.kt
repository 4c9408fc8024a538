package com.yy.myuko.component.sentry

import java.io.File

/**
 * Durable, size- and age-bounded envelope store.
 *
 * Files are `writeBytes` to a `.tmp` staging file and then renamed, so a kill
 * mid-write never leaves a corrupt retry blob. Oldest entries are dropped
 * first when the store is over its count OR byte cap.
 */
class DiagOutbox(
    private val dir: File,
    private val maxItems: Int = 50,
    private val maxAgeMs: Long = 7L * 24 * 60 * 60 * 1000,
    private val now: () -> Long = { nowEpochMs() },
    /** Hard store-size ceiling in bytes for the stored envelopes. */
    private val maxBytes: Long = 5L * 1024 * 1024,
) {
    // Keeps names unique for blobs stored in the same millisecond. It is not persisted and is only
    // incremented under the store() lock.
    private var seq = 0

    // File names start with the creation time in epoch ms. A name without a numeric prefix gives
    // null.
    private fun createdAt(f: File): Long? = f.name.substringBefore('-').toLongOrNull()

    // Oldest first by creation time, with ties broken by name. Files with no parsable timestamp
    // sort first as 0.
    private fun files(): List<File> =
        // Only finished envelopes — a `.tmp` staging file is a partial write.
        dir.listFiles { f -> f.isFile && f.name.endsWith(".env") }
            ?.sortedWith(compareBy({ createdAt(it) ?: 0L }, { it.name }))
            .orEmpty()

    /** Purge staging `.tmp` partials left by a store() killed mid-write. */
    private fun clearStaging() {
        dir.listFiles { f -> f.isFile && f.name.endsWith(".tmp") }?.forEach { it.delete() }
    }

    /** Pending envelope blobs, oldest first; expired ones are purged. */
    @Synchronized
    fun pending(): List<File> {
        // Runs under the same lock as store(), so no staging write is in progress here.
        clearStaging()
        val cutoff = now() - maxAgeMs
        return files().filter { f ->
            val ts = createdAt(f)
            // A file without a parsable timestamp counts as expired and is deleted.
            val fresh = ts != null && ts >= cutoff
            if (!fresh) f.delete()
            fresh
        }
    }

    fun remove(file: File) {
        file.delete()
    }

    // Counts expired files too, because nothing is purged here.
    fun size(): Int = files().size

    /**
     * Persist an envelope blob. Returns false if the blob exceeds the byte cap
     * or the write fails. Drops the oldest entries first when adding this blob
     * would push total stored bytes or file count over the caps.
     */
    @Synchronized
    fun store(body: ByteArray): Boolean = runCatching {
        // An oversized blob is rejected before any stored file is deleted.
        if (body.size > maxBytes) return@runCatching false
        dir.mkdirs()
        clearStaging()
        val files = files().toMutableList()
        var total = files.sumOf { it.length() }
        // The ">=" check frees a slot for the new blob. With 50 stored and maxItems 50, one is
        // dropped, leaving 50 after the write.
        while (files.isNotEmpty() && (files.size >= maxItems || total + body.size > maxBytes)) {
            val oldest = files.removeAt(0)
            total -= oldest.length()
            oldest.delete()
        }
        // The staging name is "{name}.tmp", so it never ends in ".env" and files() cannot list a
        // partial write.
        val name = "${now()}-${seq++}.env"
        val tmp = File(dir, "$name.tmp")
        tmp.writeBytes(body)
        val dest = File(dir, name)
        // The rename result is the return value, so a failed rename reports false.
        tmp.renameTo(dest)
    }.getOrDefault(false)

    private companion object
}
