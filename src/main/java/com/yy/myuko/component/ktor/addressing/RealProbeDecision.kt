package com.yy.myuko.component.ktor.addressing

/** 进程级 real_probe 门判定结果，携带开关与原因字符串。 */
internal data class RealProbeDecision(val enabled: Boolean, val reason: String) {
    /**
     * Off logs as "real_probe enabled=0 reason=no_addressing".
     */
    fun logLine(): String = "real_probe enabled=${if (enabled) 1 else 0} reason=$reason"
    companion object {
        /** 无 addressing 通路时的 disabled 兜底判定。 */
        val Off = RealProbeDecision(false, "no_addressing")
    }
}
