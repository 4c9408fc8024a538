package com.yy.myuko.feature.ad.adapter.advertising

/** Whether the ad's page is present (in the foreground). */
enum class AdPagePresence { Present, Absent, Indeterminate }

/**
 * 报告页面在场情况的探针。
 */
fun interface AdPagePresenceProbe {
    /**
     * 当前在场（前台）情况。
     */
    fun current(): AdPagePresence

    /**
     * 探针的来源名称；默认为 null。
     */
    fun sourceName(): String? = null

    /**
     * 探针工厂。
     */
    companion object {
        /**
         * 不表态的探针：总是返回 [AdPagePresence.Indeterminate]。
         *
         * A single shared lambda instance. sourceName stays at the default null.
         */
        val none: AdPagePresenceProbe = AdPagePresenceProbe { AdPagePresence.Indeterminate }
    }
}
