/*
 * Decides whether the real probe path may be used and rejects unless every check passes. It also
 * decodes the Base64 init config that the checks inspect. decide works in a fixed order: the build
 * flag, the trimmed appId against the online ids, decodable init text, and online ids embedded as
 * "<id>.addressing" in that text. Finally, appId and every id found in the text must be in the
 * test set. With the default empty test set, decide never returns true.
 */
package com.yy.myuko.component.ktor.addressing

import kotlin.io.encoding.Base64

/**
 * 真实探活开关判定。
 *
 * 只含纯函数 [decide]/[decodeInit] 与常量；线上 addressing id 命中即拒绝。
 */
internal object RealProbeSwitch {

    /**
     * 线上 addressing id。appId 或 init config 命中其中任一即拒绝。
     */
    private val ONLINE_ADDRESSING_APP_IDS = setOf(
        "2058898789055467520",
        "2058897568613666816",
        "2058898412453105664",
        "2058898623892164608",
        "2058898670797066240",
        "2060368447708135424",
        "2060371790119632896",
        "2058898534960336896",
        "2058898294857404416",
        "2060371966968266752",
        "2060265217766522880",
        "2090385866238025728"
    )

    /**
     * 测试 id 白名单。非空且 init config 中的全部 id 都在其中时 [decide] 才放行。
     */
    private val TEST_ADDRESSING_APP_IDS = emptySet<String>()
    /**
     * Captures the digits before ".addressing", so "12.addressing" yields "12".
     */
    private val ADDRESSING_ID = Regex("""(\d+)\.addressing""")

    /** 纯函数：是否切到真实探活链路。任一条件不满足即回退（fail-closed）。 */
    fun decide(
        defaultModuleDebug: Boolean,
        testModuleDebug: String?,
        initConfigRaw: String?,
        testAppIds: Set<String> = TEST_ADDRESSING_APP_IDS
    ): RealProbeDecision {
        if (!defaultModuleDebug) return RealProbeDecision(false, "no_build_flag")
        // Trimmed so that surrounding spaces cannot slip past the online-id match.
        val appId = testModuleDebug?.trim().orEmpty()
        if (appId in ONLINE_ADDRESSING_APP_IDS) {
            return RealProbeDecision(false, "prod_addressing")
        }
        // A null, blank or undecodable init config stops here.
        val initText = decodeInit(initConfigRaw)
            ?: return RealProbeDecision(false, "bad_init_config")
        if (ONLINE_ADDRESSING_APP_IDS.any { "$it.addressing" in initText }) {
            return RealProbeDecision(false, "prod_addressing")
        }
        // 白名单为空或不含 appId 时一律回退，不静默放行未声明的 id。
        if (appId !in testAppIds) return RealProbeDecision(false, "unknown_addressing")
        // These are the ids the regex finds. An init text with none is rejected even if appId is
        // whitelisted.
        val initIds = ADDRESSING_ID.findAll(initText).map { it.groupValues[1] }.toSet()
        if (initIds.isEmpty() || !testAppIds.containsAll(initIds)) {
            return RealProbeDecision(false, "unknown_addressing")
        }
        return RealProbeDecision(true, "build_flag")
    }

    /** init config 的 Base64→UTF-8 解码；非法 Base64 或空文本视为 fail-closed。 */
    internal fun decodeInit(raw: String?): String? {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return null
        return runCatching {
            // Bad Base64 throws, and runCatching turns that into null. Blank decoded text also
            // becomes null.
            Base64.Default.decode(text).decodeToString()
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
