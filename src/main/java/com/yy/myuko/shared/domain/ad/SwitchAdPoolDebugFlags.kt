package com.yy.myuko.shared.domain.ad

/**
 * 换集广告预备池的测试开关：
 *  - [maxAgeOverrideMs] 临时覆盖 maxAge；
 *  - [force] 强制入池；
 *  - [off] 整池关闭。
 * 默认（[None]）= 三项全关。
 */
public data class SwitchAdPoolDebugFlags(
    val maxAgeOverrideMs: Long? = null,
    val force: Boolean = false,
    val off: Boolean = false,
) {
    public companion object {
        /**
         * Shared instance with no maxAge override and both switches off.
         */
        public val None: SwitchAdPoolDebugFlags = SwitchAdPoolDebugFlags()
    }
}
