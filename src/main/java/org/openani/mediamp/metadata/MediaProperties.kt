/*
 * Holds a media item's optional title and its total duration in milliseconds, where -1 means
 * unknown, and compares and hashes instances by both values.
 */
package org.openani.mediamp.metadata

/**
 * 视频基础信息
 */
class MediaProperties(
    /**
     * 视频展示的标题.
     */
    private val title: String? = null,
    /**
     * 视频的总时长, 单位为毫秒. -1 表示未知.
     */
    val durationMillis: Long = -1L,
) {

    /**
     * 一个空的 [MediaProperties].
     */
    companion object {
        @JvmField
        val Empty: MediaProperties = MediaProperties()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaProperties) return false

        if (title != other.title) return false
        if (durationMillis != other.durationMillis) return false

        return true
    }

    override fun hashCode(): Int {
        // A null title hashes as 0; the duration is folded in with the 31 multiplier, matching
        // equals.
        var result = title?.hashCode() ?: 0
        result = 31 * result + durationMillis.hashCode()
        return result
    }
}
