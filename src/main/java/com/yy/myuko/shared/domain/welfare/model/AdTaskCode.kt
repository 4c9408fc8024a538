/*
 * Gives ad task codes their own type over a plain string, with the known codes kept as companion
 * constants and a factory that turns null or blank input into null.
 */
package com.yy.myuko.shared.domain.welfare.model

/**
 * As an inline class, equality goes by the wrapped string, so a code rebuilt by
 * fromCode("daily_sign_makeup") still matches NonceToCallerCodes.
 */
@JvmInline
value class AdTaskCode(val code: String) {
    companion object {
        val WatchAdGetCoin = AdTaskCode("watch_ad_coin")
        val WatchAdGetVip = AdTaskCode("watch_ad_vip")
        val AdFreeView    = AdTaskCode("ad_free_view")
        val UnlockDownload = AdTaskCode("watch_ad_unlock_download")

        /** 投屏广告任务码。 */
        val WatchAdCasting = AdTaskCode("watch_ad_casting")

        /** 签到后看广告的任务码。 */
        val DailySignDouble = AdTaskCode("daily_sign_double")

        /** 签到后看广告补签的任务码。 */
        val DailySignMakeup = AdTaskCode("daily_sign_makeup")

        /** PC 扫码入口广告解锁任务码。 */
        val PcScanAdUnlock = AdTaskCode("pc_scan_adreward")

        /**
         * 只需以 caller 任务码生成 nonce 的任务码集合。
         */
        val NonceToCallerCodes = setOf(DailySignMakeup, PcScanAdUnlock)

        /**
         * 从 [code] 字符串安全构造 [AdTaskCode]；null 或空白为 null。
         */
        fun fromCode(code: String?): AdTaskCode? = code?.takeIf { it.isNotBlank() }?.let(::AdTaskCode)
    }
}
