package com.yy.myuko.shared.data.crash.exitinfo

import java.io.File
import java.io.FileOutputStream

/**
 * Rotating run stamp kept under "crash-run-stamp": each write moves "current"
 * to "previous" before writing the new stamp. Write and read failures are
 * swallowed.
 */
object EarlyRunStampFile {

    fun decode(text: String): RunStamp? {
        // A repeated key keeps its last value.
        val map = text.lineSequence()
            .mapNotNull { line ->
                val eq = line.indexOf('=')
                // Lines without '=' or with an empty key are skipped; the value keeps any later
                // '=' characters.
                if (eq <= 0) return@mapNotNull null
                line.substring(0, eq) to line.substring(eq + 1)
            }.toMap()
        // A missing or non-numeric pid rejects the whole stamp, while other absent or unparsable
        // fields become null.
        return RunStamp(
            pid = map["pid"]?.toIntOrNull() ?: return null,
            hotplugVersion = map["hotplug"],
            phase = map["phase"],
            startWallMs = map["start"]?.toLongOrNull(),
            patchLoadedVersion = map["patch"],
        )
    }

    /**
     * Null fields are left out, so decode reads them back as null.
     */
    fun encode(stamp: RunStamp): String = buildString {
        append("pid=").append(stamp.pid).append('\n')
        stamp.hotplugVersion?.let { append("hotplug=").append(it).append('\n') }
        stamp.patchLoadedVersion?.let { append("patch=").append(it).append('\n') }
        stamp.startWallMs?.let { append("start=").append(it).append('\n') }
        stamp.phase?.let { append("phase=").append(it).append('\n') }
    }

    /** Stamp stored in "previous", or null if it is missing or unreadable. */
    fun readPrevious(filesDir: File): RunStamp? = runCatching {
        val file = File(File(filesDir, "crash-run-stamp"), "previous")
        if (!file.isFile) null else decode(file.readText())
    }.getOrNull()

    fun write(filesDir: File, stamp: RunStamp) {
        try {
            val dir = File(filesDir, "crash-run-stamp").apply { mkdirs() }
            val current = File(dir, "current")
            val previous = File(dir, "previous")
            // Moving current first leaves previous holding the stamp from the run before this
            // write.
            if (current.isFile) current.renameTo(previous)
            FileOutputStream(current).use { it.write(encode(stamp).toByteArray()) }
        } catch (_: Throwable) {
            // Failures are ignored.
        }
    }
}
