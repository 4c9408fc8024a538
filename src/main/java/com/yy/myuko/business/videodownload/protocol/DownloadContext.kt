/*
 * Bundles one download's inputs: request data, target directory, probe, resume checkpoint (HLS
 * segment index, byte counts) and an optional pre-inspected HLS source with its refresher.
 */
package com.yy.myuko.business.videodownload.protocol

import kotlinx.io.files.Path

data class DownloadContext(
    val url: String,
    val headers: Map<String, String>,
    val localDir: Path,
    val probe: ContentProbe,
    val hlsResumeSegmentIndex: Int,
    val checkpointDownloadedBytes: Long,
    val checkpointTotalBytes: Long,
    val hlsSource: HlsSourceInspection?,
    val refreshHlsSource: (suspend () -> HlsSourceInspection)?,
)
