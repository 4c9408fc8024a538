package com.garlenex.player.media

/** 每块各异的参数。 */
data class ImageVodChunk(
    val o: Int,
    val l: Int,
    val url: String,
    val mode: Int,
    val hsz: Int,
    val algorithmIds: List<Int>,
    private val zqbf: Boolean,
    private val key: String,
    /** 该块可选的字节源（缺省空）。 */
    val sources: List<String> = emptyList(),
    /** 该块时长（秒，缺省 0）。 */
    val durationSec: Double = 0.0,
)
