/*
 * Saves a StoredHlsStructure as a line-based text file in a download directory and reads it back.
 * write and read share one layout: a version header, strict fingerprint, hosts, three scalars, a
 * counted key block and a counted segment block. Writes go to a temporary file first and are then
 * moved into place atomically.
 */
package com.yy.myuko.business.videodownload.source

import kotlinx.io.buffered
import kotlinx.io.readString
import kotlinx.io.writeString
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem

object HlsSourceStructureMarker {
    private const val MARKER_FILE_NAME = "source_structure.txt"
    private const val TMP_FILE_NAME = "source_structure.txt.tmp"

    /**
     * Any missing line or non-numeric count throws inside runCatching, and read returns null
     * instead.
     */
    fun read(localDir: Path): StoredHlsStructure? = runCatching {
        val file = Path(localDir, MARKER_FILE_NAME)
        if (!SystemFileSystem.exists(file)) return null
        val lines = SystemFileSystem.source(file).buffered().use { it.readString() }.split('\n')
        var index = 0
        fun next() = lines[index++]
        // A file with a different first line is treated as absent.
        if (next() != "hls-structure-v1") return null
        val strictFingerprint = next().takeIf { it.isNotEmpty() } ?: return null
        val hosts = next()
        val segmentCount = next().toInt()
        val mediaSequence = next().toLong()
        val targetDuration = next().toInt()
        val keyCount = next().toInt()
        val keys = List(keyCount) { next() }
        val segmentCountByLines = next().toInt()
        val segments = List(segmentCountByLines) { next() }
        // write adds no trailing newline, so a valid file ends exactly at the last segment. A
        // segmentCount of 3 with only 2 segment lines returns null.
        if (index != lines.size || segments.size != segmentCount) return null
        StoredHlsStructure(
            strictFingerprint = strictFingerprint,
            hosts = hosts,
            structure = HlsSourceStructure(segmentCount, mediaSequence, targetDuration, segments, keys)
        )
    }.getOrNull()

    fun write(localDir: Path, stored: StoredHlsStructure) {
        val structure = stored.structure
        val lines = buildList {
            add("hls-structure-v1")
            add(stored.strictFingerprint)
            add(stored.hosts)
            add(structure.segmentCount.toString())
            add(structure.mediaSequence.toString())
            add(structure.targetDuration.toString())
            add(structure.keys.size.toString())
            addAll(structure.keys)
            add(structure.segments.size.toString())
            addAll(structure.segments)
        }
        // A line break inside a value would shift the layout read expects, so nothing is written
        // in that case.
        if (lines.any { '\n' in it || '\r' in it }) return
        val tmpFile = Path(localDir, TMP_FILE_NAME)
        SystemFileSystem.sink(tmpFile).buffered().use { it.writeString(lines.joinToString("\n")) }
        SystemFileSystem.atomicMove(tmpFile, Path(localDir, MARKER_FILE_NAME))
    }
}
