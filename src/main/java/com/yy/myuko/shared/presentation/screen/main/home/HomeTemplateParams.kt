/*
 * Turns string configuration into typed home template options and applies them to composition and
 * layout. fromConfigs parses the keys into a HomeTemplateParams value, which is provided through
 * LocalHomeTemplateParams. Composables read that value to pick the card shape, helpers scale
 * spacing by density, and withTemplateParams reshapes the computed video sections. Invalid or
 * missing entries fall back to per-field defaults, so a partial config still works.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.VideoModuleSection
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.calculateVideoModuleItemWidth
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.toVideoModuleRows
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.videoModuleItemSize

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
     * Compares every constructor property, including the private showCalendarEntry, so two values
     * that differ only in it are unequal.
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

    /**
     * Standard 31-multiplier hash. A null column or row count adds 0, the same as an explicit 0,
     * but equals still tells the two apart.
     */
    override fun hashCode(): Int {
        var result = showSearchEntry.hashCode()
        result = 31 * result + (cardColumns ?: 0)
        result = 31 * result + (maxSectionRows ?: 0)
        result = 31 * result + showCalendarEntry.hashCode()
        result = 31 * result + listDensity.hashCode()
        result = 31 * result + cornerRadius.hashCode()
        return result
    }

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

        /**
         * Each field is parsed on its own. cardColumns keeps only 2 to 4 and maxSectionRows only 1
         * or more, so "5" or "0" becomes null (unconfigured) instead of being clamped. Switches
         * are false only for false, 0, no or off.
         */
        fun fromConfigs(configs: Map<String, String>?): HomeTemplateParams {
            // A null map returns the shared Default. An empty map builds a separate instance that
            // is equal to it.
            if (configs == null) return Default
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

/**
 * Composables outside any provider read the defaults.
 */
val LocalHomeTemplateParams = compositionLocalOf { HomeTemplateParams.Default }

/** 跟随模板圆角档位的影视卡形状。 */
@Composable
fun homeFilmShape(): RoundedCornerShape =
    when (LocalHomeTemplateParams.current.cornerRadius) {
        HomeCornerRadius.Small -> MyukoTheme.shapes.small
        HomeCornerRadius.Large -> MyukoTheme.shapes.medium
        HomeCornerRadius.Medium -> MyukoTheme.shapes.smallMedium
    }

/**
 * 按列表密度缩放一段间距。[HomeListDensity.Normal] 原样返回；其余档位乘以档位倍率。
 */
fun Dp.scaledBy(density: HomeListDensity): Dp =
    if (density == HomeListDensity.Normal) this else this * density.spacingScale

/**
 * 按模板覆盖把首页 section 列表调成自定义每行列数 / 最大 section 行数。
 * - 列数相同不重算；guess section 原样保留。
 * - 列数覆盖仅在窄屏（< [HomeTemplateParams.PhoneMaxWidth]）生效，宽屏忽略。
 */
internal fun List<VideoModuleSection>.withTemplateParams(
    params: HomeTemplateParams,
    screenWidth: Dp,
    sectionPadding: Dp,
    minCardWidth: Dp,
): List<VideoModuleSection> {
    // The column override is dropped on wide screens. For example, with cardColumns 3, a 400 dp
    // screen uses 3 columns, while a 700 dp screen keeps each section's own columns.
    val cols = params.cardColumns?.takeIf { screenWidth < HomeTemplateParams.PhoneMaxWidth }
    val maxRows = params.maxSectionRows
    // With nothing to apply, the same list instance is returned.
    if (cols == null && maxRows == null) return this
    return map { section ->
        when (section) {
            is VideoModuleSection.Grid -> {
                // Guess sections skip both overrides, including the row cap.
                if (section.isGuess) return@map section
                var out = section
                // Rows and item size are rebuilt from the module together with the new column
                // count, so all three stay consistent.
                if (cols != null && cols != section.columns) {
                    out =
                        out.copy(
                            columns = cols,
                            rows = section.module.toVideoModuleRows(cols),
                            itemSize =
                                videoModuleItemSize(
                                    calculateVideoModuleItemWidth(screenWidth, sectionPadding, minCardWidth, cols),
                                    section.module.cover,
                                ),
                        )
                }
                // The row cap is applied after the re-layout, so it counts rows at the new column
                // count.
                if (maxRows != null && out.rows.size > maxRows) {
                    out = out.copy(rows = out.rows.take(maxRows))
                }
                out
            }
            is VideoModuleSection.Waterfall -> {
                var out = section
                if (cols != null && cols != section.columns) {
                    out =
                        out.copy(
                            columns = cols,
                            itemSize =
                                videoModuleItemSize(
                                    calculateVideoModuleItemWidth(screenWidth, sectionPadding, minCardWidth, cols),
                                    section.module.cover,
                                ),
                        )
                }
                // Waterfall sections hold a flat film list here, so the cap is turned into a film
                // count. For example, 2 rows at 3 columns keeps the first 6 films.
                if (maxRows != null) {
                    val keep = maxRows * out.columns
                    if (out.films.size > keep) out = out.copy(films = out.films.take(keep))
                }
                out
            }
            else -> section
        }
    }
}
