/*
 * Gives theme lists one read-only shape over two sources. Remote forwards every property through
 * getters to the wrapped SkinsConfig, converting dark mode, colour and price on the way. BuiltIn
 * stores only an id, a name and a dark flag, and returns fixed empty values for the rest.
 */
package com.yy.myuko.shared.presentation.screen.skinstore

import androidx.compose.ui.graphics.Color

import com.yy.myuko.business.skins.data.models.SkinsConfig
import com.yy.myuko.core.ui.foundation.util.parseHexColor

/**
 * UI 用的主题条目——把远端 SkinsConfig 和本地内置主题都映射到同一个模型，
 * 使用方拿主题时不用关心数据来源。
 *
 * 字段对应 [SkinsConfig]：
 *  • [id] / [name] ↔ `skinsId` / `skinsName`
 *  • [coverUrl] ↔ `coverUrl`（封面图，仅 Remote）
 *  • [isDark] ↔ `supportedDarkMode`（为 "dark" 时是深色）
 *  • [accent] ↔ `primaryColor`（hex 字符串解析出的主色）
 *  • [coinPrice] ↔ `coinPrice`
 *  • [unlockType] ↔ `unlockType`（内置主题为 0）
 */
internal sealed interface ThemeEntry {
    val id: String
    val name: String
    val isDark: Boolean
    val coverUrl: String
    val accent: Color?
    val coinPrice: Long
    val unlockType: Int

    data class Remote(val skin: SkinsConfig) : ThemeEntry {
        override val id: String get() = skin.skinsId
        override val name: String get() = skin.skinsName
        /**
         * Only the exact value "dark" counts as dark; any other value, including other casing,
         * reads as light.
         */
        override val isDark: Boolean
            get() = skin.supportedDarkMode == "dark"
        override val coverUrl: String get() = skin.coverUrl
        /**
         * This is a getter, so the hex string is parsed again on every read.
         */
        override val accent: Color? get() = parseHexColor(skin.primaryColor)
        override val coinPrice: Long get() = skin.coinPrice.toLong()
        override val unlockType: Int get() = skin.unlockType
    }

    /**
     * As a data class, equality and copy cover only id, name and isDark; the other four properties
     * are constants.
     */
    data class BuiltIn(
        override val id: String,
        override val name: String,
        override val isDark: Boolean,
    ) : ThemeEntry {
        override val coverUrl: String get() = ""
        override val accent: Color? get() = null
        override val coinPrice: Long get() = 0L
        override val unlockType: Int get() = 0
    }
}
