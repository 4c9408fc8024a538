/*
 * Reports bytes downloaded, an optional total and the HLS segment position.
 */
package com.yy.myuko.business.videodownload.protocol

data class DownloadProgress(
    val downloaded: Long,
    val total: Long?,
    val hlsSegmentIndex: Int,
    val hlsSegmentCount: Int,
)
