/*
 * Maps appearance setting strings onto two home-screen enums: list density, which carries a
 * spacing multiplier, and card corner radius. Each is parsed by trimming the string and matching
 * the name without regard to case, with a fallback default.
 */
package com.yy.myuko.shared.presentation.screen.main.home

/**
 * 首页列表密度档位（`appearance.listDensity`）：[spacingScale] 是各段间距的倍率。
 */
enum class HomeListDensity(val spacingScale: Float) {
    Compact(0.75f),
    Normal(1f),
    Loose(1.25f),
    ;

    companion object {
        /** 去空白、忽略大小写按档位名解析；null 或无法识别时为 [Normal]。 */
        fun parse(raw: String?): HomeListDensity {
            // Example: " loose " trims to "loose" and matches Loose, scale 1.25, while "dense"
            // matches no entry and falls back to Normal.
            val key = raw?.trim() ?: return Normal
            return entries.firstOrNull { it.name.equals(key, ignoreCase = true) } ?: Normal
        }
    }
}

/**
 * 首页影视卡圆角档位（`appearance.cornerRadius`）。
 */
enum class HomeCornerRadius {
    Small,
    Medium,
    Large,
    ;

    companion object {
        /** 去空白、忽略大小写按档位名解析；null 或无法识别时为 [Medium]。 */
        fun parse(raw: String?): HomeCornerRadius {
            val key = raw?.trim() ?: return Medium
            return entries.firstOrNull { it.name.equals(key, ignoreCase = true) } ?: Medium
        }
    }
}
