package com.yy.myuko.shared.domain.benefit

/**
 * 权益灰度开关——由启动配置表解析。
 *
 * 单一真相是权益开关 `benefit.center`；
 * 其余开关按依赖链逐级派生——上游关掉，下游整条链路一并收起，避免出现开关矛盾态：
 *
 * ```
 * benefit.center                 权益中心总入口      —— 独立
 *   └─ benefit.coin_purchase     金币买权益          —— 需 benefit.center
 *        ├─ benefit.download_topup  离线卡充值       —— 需 benefit.coin_purchase
 *        └─ benefit.cast_topup      投屏卡购入口     —— 需 benefit.coin_purchase
 * danmaku.skin                   弹幕皮肤              —— 独立，与 benefit.* 完全解绑
 * ```
 *
 * - 各开关优先取自对应 config 键；缺失时默认"开"。
 * - [off]：`benefit.center` 关闭时返回（benefit.* 全部收起，danmakuSkin 仍取自配置）。
 * - [noConfig]：启动配置没拉到时兜底（各入口保持开启）。
 */
data class BenefitSwitches(
    val center: Boolean = false,
    val coinPurchase: Boolean = false,
    val downloadTopup: Boolean = false,
    val castTopup: Boolean = false,
    val danmakuSkin: Boolean = false,
) {
    /**
     * The constructor defaults equal off.
     */
    companion object {
        /** 权益中心总入口关闭 —— 视为全部收起。 */
        val off: BenefitSwitches = BenefitSwitches(
            center = false,
            coinPurchase = false,
            downloadTopup = false,
            castTopup = false,
            danmakuSkin = false,
        )

        /** 未拿到启动配置 —— 各入口一律展示（兜底）。 */
        val noConfig: BenefitSwitches = BenefitSwitches(
            center = true,
            coinPurchase = true,
            downloadTopup = true,
            castTopup = true,
            danmakuSkin = true,
        )

        /**
         * 从启动配置表解析开关。[configs] 为 null（未拉到配置）→ [noConfig]；
         * `benefit.center` 关闭 → [off]（danmakuSkin 仍按配置）；其余按依赖链派生（缺省默认开）。
         */
        fun fromConfigs(configs: Map<String, String>?): BenefitSwitches {
            // A null map means the config never arrived; an empty map also yields all-on through
            // the per-key defaults.
            if (configs == null) return noConfig
            fun on(key: String): Boolean {
                // The value is trimmed and lowercased, so " FALSE " turns a switch off. Only "0"
                // or "false" disable it; any other value counts as on.
                val v = configs[key]?.trim()?.lowercase() ?: return true
                return v != "0" && v != "false"
            }
            // When center is off, the function returns here and reads only the independent danmaku key.
            if (!on("benefit.center")) return off.copy(danmakuSkin = on("danmaku.skin"))
            val coin = on("benefit.coin_purchase")
            // Top-ups depend on coin purchase: coin_purchase "0" with download_topup "1" still
            // gives downloadTopup false.
            return BenefitSwitches(
                center = true,
                coinPurchase = coin,
                downloadTopup = coin && on("benefit.download_topup"),
                castTopup = coin && on("benefit.cast_topup"),
                danmakuSkin = on("danmaku.skin"),
            )
        }
    }
}
