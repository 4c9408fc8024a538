/*
 * One media segment: its URL, duration, position and optional byte range.
 */
package com.yy.myuko.business.videodownload.protocol

data class Segment(
    val url: String,
    val duration: Float,
    val index: Int,
    val byteRange: ByteRange?,
)
