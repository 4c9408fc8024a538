/*
 * Stores ANR trace text per crash event on disk and hands it back as upload parts, one report at a
 * time. spool sanitizes the bytes and writes an optional focus-thread summary, a size-capped gzip
 * when fullTraceParts is true, and a properties file holding device fields plus the next slice
 * index. nextPart walks events oldest first and serves the focus summary before any gzip slice.
 * partSent advances that index, or deletes the event's files after the last slice or a focus-only
 * event. All disk access runs under one lock, and prune keeps only the newest maxFiles events.
 */
package com.yy.myuko.shared.data.crash.exitinfo

import com.yy.myuko.core.platform.logger
import com.yy.myuko.shared.domain.crash.CrashTraceAttachments
import com.yy.myuko.shared.domain.crash.model.CrashReport
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import java.util.zip.GZIPOutputStream
import kotlin.io.encoding.Base64

/**
 * ANR traces 落盘 + 分片续传。
 *
 * 每个 ANR 事件在 spool 目录下落这些文件：
 *   - gzip 全文 .gz + 元数据 .properties：base64 后切成若干 part 依次发送；
 *   - 焦点线程摘要 .focus：先于全文 part 发送。
 *
 * 分片 id 约定：
 *   - 完整分片：`<base>~t<idx>of<total>`
 *   - 焦点摘要：`<base>~f`
 * ownerOf / partSent 由 id 形态解析出 base。
 */
class AnrTraceSpool(
    private val directory: File,
    private val maxFiles: Int = 2,
    private val maxGzipBytes: Int = 64 * 1024,
    private val partChars: Int = 5000,
    // false 时只落焦点线程摘要，不落 gz 全文分片。
    private val fullTraceParts: Boolean = false,
) : CrashTraceAttachments {

    private val log = logger("AnrTraceSpool")
    /**
     * Serializes spool, nextPart, partSent and drop, so meta rewrites, reads and deletes never
     * interleave.
     */
    private val lock = Any()

    /** 落盘一份 ANR traces；失败或无可落内容时返回 null。 */
    fun spool(main: CrashReport, bytes: ByteArray?): Spooled? {
        if (bytes == null || bytes.isEmpty()) return null
        return runCatching {
            val decodedRaw = AnrTraceSanitizer.sanitize(bytes.decodeToString())
            val raw = decodedRaw.encodeToByteArray()
            // runCatching is inline, so this return exits spool itself with null when sanitizing
            // leaves nothing.
            if (raw.isEmpty()) return null
            val focus = AnrTraceExtractor.focusThreads(decodedRaw)
            // 不落全文时至少要有焦点摘要。
            if (!fullTraceParts && focus == null) return null
            // With fullTraceParts false, gz is empty and parts is 0, so only the focus and meta
            // files get written.
            val (gz, truncated) = if (fullTraceParts) fitGzip(raw) else ByteArray(0) to false
            // Predicts the same total that partOf later derives from the stored gzip's base64
            // length.
            val parts = if (fullTraceParts) partCount(gz.size) else 0
            synchronized(lock) {
                directory.mkdirs()
                val meta = Properties().apply {
                    setProperty("appVersion", main.appVersion)
                    setProperty("osVersion", main.osVersion)
                    setProperty("deviceModel", main.deviceModel)
                    main.hotplugVersion?.let { setProperty("hotplugVersion", it) }
                    setProperty("occurredAt", main.occurredAt.toString())
                    setProperty("rawBytes", raw.size.toString())
                    setProperty("sourceBytes", bytes.size.toString())
                    setProperty("cut", if (truncated) "1" else "0")
                    // The 1-based index of the next gzip slice to hand out; partSent raises it
                    // after each sent slice.
                    setProperty("next", "1")
                }
                if (fullTraceParts) writeAtomically(gzipFile(main.crashId), gz)
                if (focus != null) writeAtomically(focusFile(main.crashId), focus.encodeToByteArray())
                writeMeta(main.crashId, meta)
                // Runs after the writes, so the new event has the newest modification time and is
                // among those kept.
                prune()
            }
            Spooled(parts, gz.size, raw.size, truncated, focus != null)
        }.onFailure {
            log.w { "ANR 全线程 traces 落盘失败 crashId=${main.crashId}: $it" }
        }.getOrNull()
    }

    override fun nextPart(skip: Set<String>): CrashReport? {
        synchronized(lock) {
            for (id in spooledIds()) {
                if (id in skip) continue
                // The first readable part wins; a null or a thrown error falls through to deletion
                // instead.
                runCatching { partOf(id) }.getOrNull()?.let { return it }
                // 元数据损坏等读不出来的主体：直接清掉免得反复命中。
                deleteFiles(id)
            }
            return null
        }
    }

    override fun ownerOf(part: CrashReport): String {
        // Example: "abc~f" and "abc~t2of3" both give "abc"; an id matching neither form comes back
        // unchanged.
        if (part.crashId.endsWith(FOCUS_SUFFIX)) return part.crashId.removeSuffix(FOCUS_SUFFIX)
        return parse(part.crashId)?.first ?: part.crashId
    }

    override fun partSent(part: CrashReport) {
        if (part.crashId.endsWith(FOCUS_SUFFIX)) {
            val base = part.crashId.removeSuffix(FOCUS_SUFFIX)
            synchronized(lock) {
                focusFile(base).delete()
                // 没有 gz 全文就整体清掉。
                if (!gzipFile(base).isFile) deleteFiles(base)
            }
            return
        }
        // Ids that parse as neither form are ignored.
        val (base, idx, total) = parse(part.crashId) ?: return
        synchronized(lock) {
            // Example: sending "abc~t2of3" stores next=3, and sending "abc~t3of3" deletes all
            // files. A failed meta write is swallowed, so the same slice is served again.
            if (idx < total) {
                val meta = readMeta(base) ?: return
                meta.setProperty("next", (idx + 1).toString())
                runCatching { writeMeta(base, meta) }
            } else {
                deleteFiles(base)
            }
        }
    }

    /** 清掉该 crashId 对应的 spool 文件。 */
    override fun drop(crashId: String) {
        synchronized(lock) { deleteFiles(crashId) }
    }

    data class Spooled(
        val parts: Int,
        val gzipBytes: Int,
        val rawBytes: Int,
        val cut: Boolean,
        val focus: Boolean,
    ) {
        /**
         * Example: "anr_trace parts=4 gz=12000 raw=80000 cut=0 focus=1".
         */
        val line: String
            get() = "anr_trace parts=$parts gz=$gzipBytes raw=$rawBytes cut=${if (cut) 1 else 0} focus=${if (focus) 1 else 0}"
    }

    // ---- 内部 ----

    private fun partOf(base: String): CrashReport? {
        // Missing or unreadable meta gives null, which makes nextPart delete the event.
        val meta = readMeta(base) ?: return null
        // 焦点摘要永远最高优先级。
        focusFile(base).takeIf { it.isFile }?.let { f ->
            return focusPart(base, meta, f.readText())
        }
        val gzFile = gzipFile(base).takeIf { it.isFile } ?: return null
        val gzipped = gzFile.readBytes()
        val b64 = Base64.Default.encode(gzipped)
        // Ceiling division with a floor of 1. Example: 12000 gzip bytes give 16000 base64 chars,
        // so total is 4 at 5000 chars per part, and part 4 covers chars 15000 to 16000.
        val total = maxOf(1, (b64.length + partChars - 1) / partChars)
        val idx = meta.getProperty("next")?.toIntOrNull() ?: return null
        // A "next" outside the range gives null, so nextPart deletes the event.
        if (idx !in 1..total) return null
        val slice = b64.substring((idx - 1) * partChars, minOf(b64.length, idx * partChars))
        // The id carries idx and total in the "~t<idx>of<total>" form that parse splits apart.
        return CrashReport(
            crashId = "$base~t$idx" + "of$total",
            occurredAt = meta.getProperty("occurredAt")?.toLongOrNull() ?: 0L,
            threadName = "main",
            exceptionClass = "AnrTrace",
            null,
            stackTrace = "anr_trace of=$base part=$idx/$total gz=${gzipped.size}" +
                " raw=${meta.getProperty("rawBytes")} cut=${meta.getProperty("cut")}",
            appVersion = meta.getProperty("appVersion") ?: "",
            osVersion = meta.getProperty("osVersion") ?: "",
            deviceModel = meta.getProperty("deviceModel") ?: "",
            hotplugVersion = meta.getProperty("hotplugVersion"),
            0L,
            schemaVersion = 2,
            eventType = "observe",
            source = "exit_info",
            rawTraceB64 = slice,
        )
    }

    /**
     * The whole summary goes into stackTrace after a header line, and no rawTraceB64 is set.
     */
    private fun focusPart(base: String, meta: Properties, slice: String): CrashReport = CrashReport(
        crashId = "$base$FOCUS_SUFFIX",
        occurredAt = meta.getProperty("occurredAt")?.toLongOrNull() ?: 0L,
        threadName = "main",
        exceptionClass = "AnrTrace",
        null,
        stackTrace = "anr_focus of=$base\n" + slice,
        appVersion = meta.getProperty("appVersion") ?: "",
        osVersion = meta.getProperty("osVersion") ?: "",
        deviceModel = meta.getProperty("deviceModel") ?: "",
        hotplugVersion = meta.getProperty("hotplugVersion"),
        0L,
        schemaVersion = 2,
        eventType = "observe",
        source = "exit_info",
    )

    /**
     * Returns the full gzip with false when it fits. Otherwise up to four rounds scale the kept
     * bytes by the cap-to-size ratio less 5%, cut back to a line start, append a note and
     * recompress.
     */
    private fun fitGzip(raw: ByteArray): Pair<ByteArray, Boolean> {
        var gz = gzip(raw)
        if (gz.size <= maxGzipBytes) return gz to false
        var guess = raw.size
        repeat(4) {
            // Multiplying in Long avoids Int overflow. Example: 1,000,000 raw bytes at 131072 gzip
            // bytes against a 65536 cap gives 500,000 × 95 / 100 = 475,000.
            guess = (guess.toLong() * maxGzipBytes / gz.size * 95 / 100)
                .toInt()
            val cut = lineBoundary(raw, guess)
            val note = "\n...[anr traces cut at $cut of ${raw.size} bytes]\n".encodeToByteArray()
            gz = gzip(raw.copyOfRange(0, cut) + note)
            if (gz.size <= maxGzipBytes) return gz to true
        }
        // After four shrinking rounds, the cut keeps halving until the gzip fits or no trace
        // bytes are left, so the stored gzip is always a complete stream.
        while (gz.size > maxGzipBytes && guess > 0) {
            guess /= 2
            val cut = lineBoundary(raw, guess)
            val note = "\n...[anr traces cut at $cut of ${raw.size} bytes]\n".encodeToByteArray()
            gz = gzip(raw.copyOfRange(0, cut) + note)
        }
        return gz to true
    }

    private fun partCount(gzSize: Int): Int {
        // Padded base64 length, 4 chars per started 3-byte group; for example, 10 bytes give 16
        // chars.
        val base64Chars = ((gzSize + 2) / 3) * 4
        return maxOf(1, (base64Chars + partChars - 1) / partChars)
    }

    private fun gzip(raw: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(raw.size / 4 + 64)
        // Closing through use writes the gzip trailer before the buffer is read.
        GZIPOutputStream(out).use { it.write(raw) }
        return out.toByteArray()
    }

    /**
     * Returns the index just after the last newline before guess, so the cut keeps whole lines.
     * Example: for "ab\ncd" with guess 4 the result is 3. With no newline, it returns the clamped
     * guess.
     */
    private fun lineBoundary(raw: ByteArray, guess: Int): Int {
        val g = guess.coerceIn(0, raw.size)
        var i = g - 1
        while (i >= 0) {
            if (raw[i] == '\n'.code.toByte()) return i + 1
            i--
        }
        return g
    }

    private fun gzipFile(base: String) = File(directory, "$base.gz")
    private fun focusFile(base: String) = File(directory, "$base.focus")
    private fun metaFile(base: String) = File(directory, "$base.properties")

    private fun parse(partCrashId: String): Triple<String, Int, Int>? {
        val tIdx = partCrashId.lastIndexOf("~t")
        // Rejects ids without "~t" and those with an empty base. Example: "x~t2of5" gives ("x", 2,
        // 5).
        if (tIdx <= 0) return null
        val base = partCrashId.substring(0, tIdx)
        val rest = partCrashId.substring(tIdx + 2).split("of")
        val idx = rest.getOrNull(0)?.toIntOrNull() ?: return null
        val total = rest.getOrNull(1)?.toIntOrNull() ?: return null
        return Triple(base, idx, total)
    }

    private fun isSpoolFile(f: File): Boolean {
        if (!f.isFile) return false
        val name = f.name
        // Only gzip and focus files mark an event; a lone properties file does not.
        return name.endsWith(".gz") || name.endsWith(".focus")
    }

    /**
     * Groups files by base name and orders events by their oldest modification time, then by name,
     * so the oldest event comes first.
     */
    private fun spooledIds(): List<String> =
        (directory.listFiles { f -> isSpoolFile(f) } ?: emptyArray())
            .groupBy { it.name.removeSuffix(".gz").removeSuffix(".focus") }
            .entries
            .sortedWith(compareBy<Map.Entry<String, List<File>>> { e -> e.value.minOf { it.lastModified() } }.thenBy { it.key })
            .map { it.key }

    private fun deleteFiles(base: String) {
        gzipFile(base).delete()
        focusFile(base).delete()
        metaFile(base).delete()
    }

    /** 只保留最近 maxFiles 个事件；清掉孤立的元数据/焦点文件和 .tmp 残留。 */
    private fun prune() {
        val ids = spooledIds()
        // Example: with maxFiles 2 and ids [a, b, c], event a is deleted and b and c are kept.
        ids.dropLast(maxFiles).forEach { deleteFiles(it) }
        val keep = ids.takeLast(maxFiles)
        directory.listFiles()?.forEach { file ->
            val stale = when {
                // Gzip files outside keep were deleted above; this catches meta and focus files
                // that have no kept event.
                file.name.endsWith(".properties") -> file.name.removeSuffix(".properties") !in keep
                file.name.endsWith(".focus") -> file.name.removeSuffix(".focus") !in keep
                else -> false
            }
            if (stale || file.name.endsWith(".tmp")) file.delete()
        }
    }

    private fun writeAtomically(file: File, bytes: ByteArray) {
        // Data goes to a sibling .tmp first, so the target name only ever points to a fully
        // written file.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeBytes(bytes)
        if (!tmp.renameTo(file)) {
            // When the rename fails, the target is removed and the rename retried once; a second
            // failure throws, which spool turns into null.
            file.delete()
            check(tmp.renameTo(file)) { "rename failed ${file.name}" }
        }
    }

    private fun writeMeta(base: String, meta: Properties) {
        val out = ByteArrayOutputStream()
        meta.store(out, null)
        writeAtomically(metaFile(base), out.toByteArray())
    }

    /**
     * A missing file or any read or parse error yields null.
     */
    private fun readMeta(base: String): Properties? = runCatching {
        val file = metaFile(base).takeIf { it.isFile } ?: return null
        FileInputStream(file).use { Properties().apply { load(it) } }
    }.getOrNull()

    companion object {
        // Marks focus-summary ids; everything before it is the event's base id.
        private const val FOCUS_SUFFIX = "~f"
    }
}
