/*
 * Wraps a banner style key in a value type whose equality, hash and text depend only on that key.
 * Instances come from the three constants or from parse, which only accepts keys the registry
 * knows.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.bannerStyleByKey

/**
 * 首页横幅样式。
 *
 * 可选值来自 [ComponentRegistry] 中注册的横幅样式；[configValue] 即样式的 `key`。
 */
class HomeBannerStyle private constructor(val configValue: String) {
    /**
     * Because equality is by key, a style built by parse with key "card" equals Card.
     */
    override fun equals(other: Any?): Boolean =
        other is HomeBannerStyle && other.configValue == configValue

    override fun hashCode(): Int = configValue.hashCode()

    override fun toString(): String = "HomeBannerStyle($configValue)"

    companion object {
        /** key = "current" 的横幅样式。 */
        val Current = HomeBannerStyle("current")

        /** 沉浸式横幅样式（key = "immersive"）。 */
        val Immersive = HomeBannerStyle("immersive")

        /** 卡片式横幅样式（key = "card"）。 */
        val Card = HomeBannerStyle("card")

        /**
         * 按 key 在 [registry] 中解析样式；未注册的 key 返回 null。
         */
        fun parse(value: String?, registry: ComponentRegistry = homePageComponentRegistry): HomeBannerStyle? {
            // The stored key comes from the registry entry, not from the raw input value.
            return registry.bannerStyleByKey(value)?.let { HomeBannerStyle(it.key) }
        }
    }
}
