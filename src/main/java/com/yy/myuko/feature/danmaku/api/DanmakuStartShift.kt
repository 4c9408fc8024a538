/*
 * Moves danmaku whose playTime falls in an inclusive from..anchor range onto the anchor time, so
 * items that were due before the start point are placed at it. Both bounds are read-only from
 * outside, and equality and hashing use only those two values.
 */
package com.yy.myuko.feature.danmaku.api

/**
 * 起播对齐：把 playTime 落在 [fromMillis]..[anchorMillis] 内的弹幕时间移到 [anchorMillis]。
 */
class DanmakuStartShift(fromMillis: Long = 0, anchorMillis: Long = 0) {
    var fromMillis: Long = fromMillis
        private set
    var anchorMillis: Long = anchorMillis
        private set

    /** 把 playTime ∈ `[fromMillis, anchorMillis]` 的条目平移到 anchorMillis。 */
    fun placed(list: List<DanmakuInfo>): List<DanmakuInfo> =
        list.map { d ->
            if (d.playTimeMillis in fromMillis..anchorMillis)
                // With fromMillis 0 and anchorMillis 2000, an item at 1500 ms is rebuilt with the
                // anchor time and an item at 2500 ms is returned unchanged. If fromMillis is
                // greater than anchorMillis, the range is empty and nothing moves.
                d.copy(
                    content = d.content.copy(anchorMillis),
                )
            else d
        }

    /**
     * Two shifts are equal when both bounds match, which agrees with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DanmakuStartShift) return false
        if (fromMillis != other.fromMillis) return false
        return anchorMillis == other.anchorMillis
    }

    override fun hashCode(): Int = fromMillis.hashCode() * 31 + anchorMillis.hashCode()

    override fun toString(): String = "DanmakuStartShift(fromMillis=$fromMillis, anchorMillis=$anchorMillis)"
}
