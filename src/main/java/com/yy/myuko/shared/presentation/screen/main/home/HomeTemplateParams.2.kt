package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.unit.Dp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.VideoModuleSection
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.calculateVideoModuleItemWidth
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.toVideoModuleRows
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.videoModuleItemSize

val LocalHomeTemplateParams = compositionLocalOf { HomeTemplateParams.default }

/** 跟随模板圆角档位的影视卡形状。 */
@Composable
fun homeFilmShape(): RoundedCornerShape =
    when (LocalHomeTemplateParams.current.cornerRadius) {
        // Medium maps to smallMedium, not medium; only Large uses medium.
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
 * - 列数覆盖仅在窄屏（< [HomeTemplateParams.phoneMaxWidth]）生效，宽屏忽略。
 */
fun List<VideoModuleSection>.withTemplateParams(
    params: HomeTemplateParams,
    screenWidth: Dp,
    sectionPadding: Dp,
    minCardWidth: Dp,
): List<VideoModuleSection> {
    // The column override applies only below phoneMaxWidth. On wider screens cols is null, so only
    // maxSectionRows can still change a section.
    val cols = params.cardColumns?.takeIf { screenWidth < HomeTemplateParams.phoneMaxWidth }
    val maxRows = params.maxSectionRows
    // With neither override in effect, the same list instance is returned unchanged.
    if (cols == null && maxRows == null) return this
    return map { section ->
        when (section) {
            is VideoModuleSection.Grid -> {
                // Guess sections bypass both the column override and the row cap.
                if (section.isGuess) return@map section
                var out = section
                // Rows and item size are rebuilt from the module at the new column count, so the
                // row cap below trims the re-laid-out rows.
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
                // The cap runs after any column change, so it counts rows at the final column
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
                if (maxRows != null) {
                    // A waterfall has no row list, so the row cap becomes an item count. For
                    // example, 3 rows at 2 columns keeps the first 6 films.
                    val keep = maxRows * out.columns
                    if (out.films.size > keep) out = out.copy(films = out.films.take(keep))
                }
                out
            }
            else -> section
        }
    }
}
