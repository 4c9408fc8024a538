package com.yy.myuko.shared.data.diag

/**
 * 远程运维配置快照。
 *
 * 纯数据 + 解析。解析入口 [parse] 是纯函数（map 进、config 出）：
 *  - 所有 setting 值一律 `String`，数值类内部转换。
 *  - 每段都带本地 fallback，拉不到任何远端键时使用默认值或启动期配置。
 */
data class DiagConfig(
    /** 总开关，默认 true。 */
    val enabled: Boolean = true,
    /** 全局采样率，默认 1.0。 */
    val sample: Double = 1.0,
    /** `diag.trigger.<code>.enabled = false` 列出的被禁用 trigger code。 */
    val disabledTriggers: Set<String> = emptySet(),
    /** 附件采集总开关，默认 true。 */
    val attachEnabled: Boolean = true,
    /** 去重窗口（分钟对应的毫秒），默认 30 分钟。 */
    val dedupeWindowMs: Long = 30 * 60 * 1000L,
    /** 每日上限，默认 20。 */
    val dailyMax: Int = 20,
    /** 失败阈值，默认 3。 */
    val failThreshold: Int = 3,
    /** DSN 主/备覆盖。 */
    private val dsnPrimary: String? = null,
    private val dsnBackup: String? = null,
    /** 远程拉取指令；null = 无。 */
    val pull: DiagPullOrder? = null,
) {
    /** 取引导配置。 */
    fun toBoot(): DiagBootConfig = DiagBootConfig(
        enabled = enabled,
        dsnPrimary = dsnPrimary,
        dsnBackup = dsnBackup,
    )

    companion object {
        // Looks up "diag." + suffix and trims the value. A missing, empty or whitespace-only value
        // returns null, so the caller falls back to its default instead of failing to parse "".
        private fun parseStr(map: Map<String, String>, suffix: String): String? {
            val v = map["diag.$suffix"] ?: return null
            val t = v.trim()
            return if (t.isNotEmpty()) t else null
        }

        /** 字符串解析成 Boolean：兼容 "1/0/true/false/on/off/yes/no"。 */
        internal fun asBool(s: String?): Boolean? = when (s?.trim()?.lowercase()) {
            "1", "true", "on", "yes" -> true
            "0", "false", "off", "no" -> false
            else -> null
        }

        /**
         * 纯函数：由拉到的远端 setting map + 本地兜底 + 当前时间戳，组成新配置。
         *
         * @param configs 远端 setting key→value（可为空）。
         * @param deviceKey 设备标识（可空）—— 按它读 `pull.device.<key>`。
         * @param userKey 登录用户 id（可空）—— 按它读 `pull.user.<key>`。
         * @param defaultSample 远端未给出有效采样率时使用的采样率。
         * @param nowMs 当前 epoch 毫秒。
         * @param boot 当前启动期配置（DSN/enabled 的兜底）；远端 DSN 覆盖之。
         */
        fun parse(
            configs: Map<String, String>,
            deviceKey: String?,
            userKey: String?,
            defaultSample: Double,
            nowMs: Long,
            boot: DiagBootConfig?,
        ): DiagConfig {
            // trigger 开关：`diag.trigger.` 段里值为 false 的被禁用集合
            val disabled = configs.keys
                .filter { it.startsWith("diag.trigger.") && it.endsWith(".enabled") }
                .filter { asBool(configs[it]) == false }
                .map { it.removePrefix("diag.trigger.").removeSuffix(".enabled") }
                .toSet()

            // pull：device 段 → user 段 → 通用 pull 键（优先级高→低）
            var pullStr: String? = null
            // A blank deviceKey is skipped so that no "diag.pull.device." key with an empty
            // segment is read. A device entry wins even when a user entry also exists.
            val dk = deviceKey?.takeIf { it.isNotBlank() }
            if (dk != null) pullStr = parseStr(configs, "pull.device.$dk")
            if (pullStr == null) {
                val uk = userKey?.takeIf { it.isNotBlank() }
                if (uk != null) pullStr = parseStr(configs, "pull.user.$uk")
                // A blank device or user value also counts as absent here, so lookup falls through
                // to the generic "diag.pull".
                if (pullStr == null) pullStr = parseStr(configs, "pull")
            }

            // Invalid numbers fall back rather than clamp: sample "1.5" becomes 1.0, while dedupe
            // "-5" becomes 30 minutes. dedupe "45" gives 2,700,000 ms. dailyMax may be 0, but
            // failThreshold must be at least 1.
            return DiagConfig(
                enabled = asBool(configs["diag.enabled"]) ?: boot?.enabled ?: true,
                sample = parseStr(configs, "sample")?.toDoubleOrNull()?.coerceIn(0.0, 1.0) ?: defaultSample,
                disabledTriggers = disabled,
                attachEnabled = asBool(configs["diag.attach.enabled"]) ?: true,
                dedupeWindowMs = (parseStr(configs, "dedupe.minutes")?.toLongOrNull()
                    ?.takeIf { it >= 0 } ?: 30L) * 60L * 1000L,
                dailyMax = parseStr(configs, "daily.max")?.toIntOrNull()?.takeIf { it >= 0 } ?: 20,
                failThreshold = parseStr(configs, "fail.threshold")?.toIntOrNull()
                    ?.takeIf { it > 0 } ?: 3,
                dsnPrimary = parseStr(configs, "dsn.primary") ?: boot?.dsnPrimary,
                dsnBackup = parseStr(configs, "dsn.backup") ?: boot?.dsnBackup,
                pull = pullStr?.let { DiagPullOrder.parse(it, nowMs) },
            )
        }
    }
}
