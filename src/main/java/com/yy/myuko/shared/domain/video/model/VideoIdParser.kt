package com.yy.myuko.shared.domain.video.model

/** 视频 id 是十进制正整数；本地库以 Long 存。 */
object VideoIdParser {
    fun parseOrNull(videoId: String?): Long? = videoId?.trim()?.toLongOrNull()?.takeIf { it > 0L }
}
