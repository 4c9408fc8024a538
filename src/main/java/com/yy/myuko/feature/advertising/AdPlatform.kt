package com.yy.myuko.feature.advertising

import android.content.Context
import com.yy.myuko.feature.advertising.builder.PlatformConfigBuilder
import com.yy.myuko.feature.advertising.config.PlatformConfig

/**
 * 广告平台，在 [advertising] 的 DSL 内通过 [config] 综合配置；
 * 未调用 [config] 时平台使用默认 [PlatformConfig]。
 */
class AdPlatform(
    val context: Context,
) {
    /**
     * 广告平台 APP_ID
     */
    var appId: String = ""

    /**
     * 是否开启开发环境(true/false)
     */
    var debugEnable: Boolean = false

    /**
     * 初始化成功回调（可在 DSL 中重新赋值以覆盖默认空实现）
     */
    var onInitSuccess: () -> Unit = {}

    /**
     * 初始化失败回调 (code,message)（可在 DSL 中重新赋值以覆盖默认空实现）
     */
    var onInitFailed: (code: Int, message: String) -> Unit = { _, _ -> }

    /** 综合配置构建器，支持在 [config] DSL 中分模块配置 */
    private val configBuilder = PlatformConfigBuilder()

    /** 当前平台的综合配置（内部持有），可通过 [config] DSL 修改 */
    var config: PlatformConfig = configBuilder.build()
        /**
         * Only config(block) replaces this value, so callers can read it but must change it
         * through the DSL.
         */
        private set

    /**
     * 配置入口（在 DSL 内调用），执行 [block] 后重建 [config]。
     */
    fun config(block: PlatformConfigBuilder.() -> Unit) {
        // The builder lives as long as this platform, so a later config block adds to earlier
        // settings instead of starting over.
        configBuilder.block()
        config = configBuilder.build()
    }
}
