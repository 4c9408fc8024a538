/*
 * Stores which HLS segment indices were skipped, as comma-separated text in a marker file inside a
 * part's folder. write goes through a temporary file and an atomic move, so read sees either the
 * old or the new list.
 */
package com.yy.myuko.business.videodownload.protocol

import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString
import kotlinx.io.writeString

/** Keeps the indices of HLS segments skipped because the source lacks them, as "1,5,9". */
object HlsSkippedSegmentsMarker {
    fun read(localDir: Path): List<Int> {
        val path = Path(localDir, "skipped_segments.marker")
        if (!SystemFileSystem.exists(path)) return emptyList()
        val text = SystemFileSystem.source(path).buffered().use { it.readString() }.trim()
        // Entries that are not numbers are dropped: "1, x,5" reads as [1, 5], and an empty file
        // gives an empty list.
        return text.split(',').mapNotNull { it.trim().toIntOrNull() }
    }

    fun write(localDir: Path, indices: List<Int>) {
        val path = Path(localDir, "skipped_segments.marker")
        val tempPath = Path(localDir, "skipped_segments.marker.tmp")
        SystemFileSystem.sink(tempPath).buffered().use { it.writeString(indices.joinToString(",")) }
        SystemFileSystem.atomicMove(tempPath, path)
    }
}
