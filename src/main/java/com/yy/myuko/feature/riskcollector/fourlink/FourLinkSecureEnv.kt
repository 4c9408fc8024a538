package com.yy.myuko.feature.riskcollector.fourlink

/**
 * 安全环境侦测结果的承载结构。
 *
 * 此处仅约定结果的承载结构，不含具体判定逻辑。
 */
data class FourLinkSecureEnv(
    val root: Boolean = false,
    val emulator: Boolean = false,
    val hook: Boolean = false,
    val debugger: Boolean = false,
    val repackaged: Boolean = false,
    val vpn: Boolean = false,
    val raw: Map<String, String> = emptyMap()
)
