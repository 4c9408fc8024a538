/*
 * Stores a fingerprint of the ad-stripped HLS playlist in the download directory, so a resume can
 * detect a changed playlist.
 */
package com.yy.myuko.business.videodownload.protocol

import kotlinx.io.buffered
import kotlinx.io.files.Path
import kotlinx.io.files.SystemFileSystem
import kotlinx.io.readString
import kotlinx.io.writeString

object HlsAdStripMarker {
    /**
     * Each duration is rounded to whole milliseconds before summing: 6.0004 s and 3.5 s give
     * durationMs=9500.
     */
    fun expected(source: HlsSourceInspection): String {
        val segments = source.playlist.segments
        val durationMs = segments.sumOf { segment ->
            kotlin.math.round(segment.duration * 1000.0).toLong()
        }
        return "v=1;segments=${segments.size};ads=${source.adCount};durationMs=$durationMs"
    }

    /**
     * Null when no marker exists; trimmed so it compares with expected().
     */
    fun read(localDir: Path): String? {
        val path = Path(localDir, "ad_strip.marker")
        if (!SystemFileSystem.exists(path)) return null
        return SystemFileSystem.source(path).buffered().use { it.readString() }.trim()
    }

    /**
     * Writing a temp file and then moving it keeps a half-written marker from being read.
     */
    fun write(localDir: Path, marker: String) {
        val path = Path(localDir, "ad_strip.marker")
        val tempPath = Path(localDir, "ad_strip.marker.tmp")
        SystemFileSystem.sink(tempPath).buffered().use { it.writeString(marker) }
        SystemFileSystem.atomicMove(tempPath, path)
    }
}
