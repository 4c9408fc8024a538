package com.yy.myuko.feature.videoplayer.data

/**
 * 同线路 vs 参考线路对照探测中间结果（纯数据）。
 * [sameLineSameIp] 为 true 时，证据串中的同线路吞吐附 "s" 标注。
 */
data class ContrastProbe(
    val sameLineKbps: Long?,
    val referenceKbps: Long?,
    val simulatedOffline: Boolean = false,
    val sameLineSameIp: Boolean = false,
) {
    /** 对照结果作为证据串（"pb=同线/参考" Kbps，缺失值写 "x"，同源附 "s"）。 */
    fun evidence(): String {
        // A missing same-line value is written "x" with no "s" even when sameLineSameIp is true;
        // e.g. 850 with same IP and no reference gives "pb=850s/x".
        val same = sameLineKbps?.let { if (sameLineSameIp) "${it}s" else "$it" } ?: "x"
        val ref = referenceKbps?.toString() ?: "x"
        return "pb=$same/$ref"
    }
}
