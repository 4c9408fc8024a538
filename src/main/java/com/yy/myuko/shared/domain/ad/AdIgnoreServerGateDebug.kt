/*
 * Writes warning logs for the debug switch that ignores the server ad gate: one line when a gate
 * answer is overridden, and one when ToBid test credentials replace credentials the server did not
 * send.
 */
package com.yy.myuko.shared.domain.ad

import com.yy.myuko.core.platform.logger

private val adIgnoreServerGateDebugLog = logger("AdIgnoreServerGate")

/**
 * 忽略服务端闸调试开关的日志出口（ad_ignore_server_gate）。
 */
object AdIgnoreServerGateDebug {
    // Puts every gate input on a single line, so the server decision that was ignored stays
    // visible in the log.
    fun logIgnored(slotCode: String, shouldShow: Boolean, denyReason: String, quotaExhausted: Boolean, sigEmpty: Boolean) =
        adIgnoreServerGateDebugLog.w(
            "ad_ignore_server_gate slot=$slotCode shouldShow=$shouldShow denyReason=$denyReason " +
                "quotaExhausted=$quotaExhausted sigEmpty=$sigEmpty" +
                "（调试开关，忽略服务端闸）",
        )

    /** 服务端未下发凭据、改用 ToBid 测试凭据时记录（[missing] 标出缺失项，[used] 为所用凭据）。 */
    fun logTestCreds(slotCode: String, missing: String, used: String) =
        adIgnoreServerGateDebugLog.w(
            "ad_ignore_server_gate test_creds slot=$slotCode missing=$missing used=$used" +
                "（服务端没下发，换 ToBid 测试凭据）",
        )
}
