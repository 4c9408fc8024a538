package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 首页模板内部参数值对象。
 *
 * 两个来源：
 * - [Default]：硬编码的默认值；配置为 null 时返回此值。
 * - [fromConfigs]：将 publicConfigs 中的 `home.*` / `nav.*` / `appearance.*` key
 *   解析为类型化值；解析失败 fallback 到默认对应字段。
 *
 * `cardColumns` 与 `maxSectionRows` 以 Int? 表示"未配置"，让 HomeTemplate 在默认
 * （无 LazyGrid / 无限制）与配置值之间切换。
 *
 * 不使用 `data class`，手写 equals/hashCode/toString。
 */
class HomeTemplateParams(
    val showSearchEntry: Boolean = true,
    val cardColumns: Int? = null,
    val maxSectionRows: Int? = null,
    private val showCalendarEntry: Boolean = true,
    val listDensity: HomeListDensity = HomeListDensity.Normal,
    val cornerRadius: HomeCornerRadius = HomeCornerRadius.Medium,
) {
    /**
     * showCalendarEntry is private but still compared, so params that differ only there are
     * unequal.
     */
    override fun equals(other: Any?) =
        this === other || (
            other is HomeTemplateParams &&
                showSearchEntry == other.showSearchEntry &&
                cardColumns == other.cardColumns &&
                maxSectionRows == other.maxSectionRows &&
                showCalendarEntry == other.showCalendarEntry &&
                listDensity == other.listDensity &&
                cornerRadius == other.cornerRadius
            )

    override fun hashCode(): Int {
        var result = showSearchEntry.hashCode()
        // Null hashes as 0. This keeps hashCode consistent with equals, because equal params
        // always have equal nullable values.
        result = 31 * result + (cardColumns ?: 0)
        result = 31 * result + (maxSectionRows ?: 0)
        result = 31 * result + showCalendarEntry.hashCode()
        result = 31 * result + listDensity.hashCode()
        result = 31 * result + cornerRadius.hashCode()
        return result
    }

    /**
     * The private showCalendarEntry is included as well.
     */
    override fun toString() =
        "HomeTemplateParams(" +
            "showSearchEntry=$showSearchEntry, " +
            "cardColumns=$cardColumns, " +
            "maxSectionRows=$maxSectionRows, " +
            "showCalendarEntry=$showCalendarEntry, " +
            "listDensity=$listDensity, " +
            "cornerRadius=$cornerRadius" +
            ")"

    companion object {
        /**
         * 硬编码的默认参数值；[fromConfigs] 在配置为 null 时返回它。
         */
        val Default: HomeTemplateParams = HomeTemplateParams()

        /**
         * 手机端（紧凑尺寸）模板内容区的最大布局宽度。
         */
        val PhoneMaxWidth: Dp = 600.dp

        /**
         * `"false" | "0" | "no" | "off"`（去空白 + 小写）→ false；其它（含 null）→ true。
         * 用于开关类 key 的解析。
         */
        private fun parseBool(raw: String?): Boolean = raw?.trim()?.lowercase() !in setOf("false", "0", "no", "off")

        fun fromConfigs(configs: Map<String, String>?): HomeTemplateParams {
            // Only a null map returns Default. A missing key in a non-null map is parsed as null,
            // which gives the same defaults (parseBool(null) is true).
            if (configs == null) return Default
            // Out-of-range numbers are not clamped: cardColumns "5" or "1" and maxSectionRows "0"
            // become null, meaning not configured. Unparsable text also becomes null.
            return HomeTemplateParams(
                showSearchEntry = parseBool(configs["home.showSearchEntry"]),
                cardColumns = configs["home.cardColumns"]
                    ?.trim()
                    ?.toIntOrNull()
                    ?.takeIf { it in 2..4 },
                maxSectionRows = configs["home.maxSectionRows"]
                    ?.trim()
                    ?.toIntOrNull()
                    ?.takeIf { it >= 1 },
                showCalendarEntry = parseBool(configs["nav.showCalendarEntry"]),
                listDensity = HomeListDensity.parse(configs["appearance.listDensity"]),
                cornerRadius = HomeCornerRadius.parse(configs["appearance.cornerRadius"]),
            )
        }
    }
}
