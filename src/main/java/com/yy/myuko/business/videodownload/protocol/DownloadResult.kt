/*
 * Ends a protocol download: Success gives size and skipped HLS segments with their duration;
 * Failed carries the error and a resumable flag.
 */
package com.yy.myuko.business.videodownload.protocol

sealed interface DownloadResult {
    data class Success(
        val protocolType: String,
        val mediaFileExt: String?,
        val totalBytes: Long,
        val skippedSegmentIndices: List<Int> = emptyList(),
        val skippedDurationMs: Long = 0L,
    ) : DownloadResult
    data class Failed(val error: Throwable, val resumable: Boolean) : DownloadResult
}
