/*
 * Lazily creates the controller that forces a bidding source, reading a debug property on first
 * use of bind or install; when that property resolves to Off, both calls do nothing.
 */
package com.yy.myuko.shared.domain.ad

import com.yy.myuko.feature.advertising.AdSourceForceHook
import com.yy.myuko.shared.presentation.navigation.readNavReentryDebugProperty

/**
 * 竞价源强制的运行期持有者：未开启时 [controller] == null（[bind]/[install] 为 no-op）。
 * 首次访问才解析属性并创建控制器。
 */
internal object AdForceSourceRuntime {

    /**
     * Kotlin's lazy also caches a null result, so the property is read only once per process, even
     * when it resolves to Off.
     */
    private val controller: AdForceSourceController? by lazy {
        val source = AdForceSource.resolve { readNavReentryDebugProperty(AdForceSource.PROPERTY) }
        if (source == AdForceSource.Off) return@lazy null
        adForceSourceLogger.i(
            "ad_force_source_armed source=${source.label} slots=$AD_FORCE_SOURCE_SLOT_CODES",
        )
        AdForceSourceController(source) { line -> adForceSourceLogger.i(line) }
    }

    /** 为该 slot 绑定本次拿到的 placementId。 */
    fun bind(slotCode: String, placementId: String) {
        controller?.bind(slotCode, placementId)
    }

    /** 安装路由策略，控制器为 null 则无事可做。*/
    fun install() {
        controller?.let { AdSourceForceHook.setPolicy(it) }
    }
}
