package com.garlenex.player.engine.mao

/**
 * MPEG-4 Part 2 码流里 MAO 与其它引擎都解不了的编码工具。MAO 报 -23（不支持）时，
 * 错误信息中带其中一项即说明换引擎也无用。
 */
object Mpeg4StreamCheck {
    private val SUB_REASONS = listOf("gmc", "qpel", "data_partitioning", "interlaced")

    /** 信息中出现的第一个子原因（忽略大小写）；都没有时为 null。 */
    fun subReasonIn(message: String): String? =
        SUB_REASONS.firstOrNull { message.contains(it, ignoreCase = true) }
}
