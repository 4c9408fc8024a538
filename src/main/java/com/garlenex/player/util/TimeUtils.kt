/*
 * Formats milliseconds as mm:ss, or as h:mm:ss from one hour up (3725000 gives 1:02:05); negative
 * input shows 00:00.
 */
package com.garlenex.player.util

object TimeUtils {

    /** 将毫秒转换为 mm:ss 或 h:mm:ss 格式 */
    fun formatTime(millis: Long): String {
        val totalSeconds = millis.coerceAtLeast(0) / 1000
        val h = totalSeconds / 3600
        val m = (totalSeconds % 3600) / 60
        val s = totalSeconds % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s)
        else "%02d:%02d".format(m, s)
    }
}
