package com.yy.myuko.feature.advertising

/**
 * FirmFailClassifier：纯函数，只吃 (adnCode, firmNetworkMessage?)，不碰设备侧。
 * 按 ToBid 码分档：
 *  - INIT：700100/700101、700200、700500/700510/700511
 *  - TIMEOUT：700641
 *  - REQ：700600
 * 返 null = 不计入熔断。
 * 非 ToBid 码时用 firmNetworkMessage 的文本兜底识别 init 失败。
 */
object FirmFailClassifier {
    private val INIT_CODES = intArrayOf(700100, 700101, 700200, 700500, 700510, 700511).toSet()
    private val INIT_TEXTS = listOf("init fail", "pluginclassloader", "getfactory", "not init")
    fun classify(adnCode: Int, firmNetworkMessage: String?): FirmFailKind? {
        if (adnCode in INIT_CODES) return FirmFailKind.INIT
        if (adnCode == 700641) return FirmFailKind.TIMEOUT
        if (adnCode == 700600) return FirmFailKind.REQ
        if (isToBidCode(adnCode)) return null

        val message = firmNetworkMessage
        if (message != null) {
            val lower = message.lowercase()
            if (INIT_TEXTS.any { lower.contains(it) }) return FirmFailKind.INIT
        }
        return null
    }

    /** ToBid 专属码段（7xxxxx）。 */
    fun isToBidCode(adnCode: Int): Boolean = adnCode in 700000 until 800000
}
