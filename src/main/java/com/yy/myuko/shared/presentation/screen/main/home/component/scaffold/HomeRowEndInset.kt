/*
 * Works out the end-side gap of each home content row and decides who applies it.
 * homeRowEndInsetOf reads the end padding of the navigation insets for the current layout
 * direction, and isHomeFullWidthChildType flags types such as "HomeBanner" that do their own
 * horizontal padding. HomeContentChildRow either pads its Column at the end or, for full-width
 * children, passes the gap down through LocalHomeRowEndInset. withoutEnd keeps every other side of
 * a PaddingValues and zeroes only the end.
 */
package com.yy.myuko.shared.presentation.screen.main.home.component.scaffold

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * 首页 content 行的右侧留白，由 [HomeContentChildRow] 提供给自行处理水平留白的全宽子组件；默认 0dp。
 */
val LocalHomeRowEndInset: ProvidableCompositionLocal<Dp> = staticCompositionLocalOf { 0.dp }

/** 根据导航的 padding 给出右侧（按布局方向的 end）留白。 */
fun homeRowEndInsetOf(navPadding: PaddingValues, layoutDirection: LayoutDirection): Dp =
    navPadding.calculateEndPadding(layoutDirection)

/**
 *「全宽组件」类型 —— 这些类型自己负责水平 padding，不由外层 Column 加 end padding。
 */
private val HomeFullWidthChildTypes: Set<String> = setOf(
    "HomeBanner",
)

/** 该组件类型是否为全宽组件。 */
fun isHomeFullWidthChildType(type: String?): Boolean = type in HomeFullWidthChildTypes

/**
 * Home 内容区的一行。
 *
 * - 全宽组件：不加 end padding，通过 [LocalHomeRowEndInset] 把留白交给组件自己处理；
 * - 其他组件：以 end padding 留出留白，[LocalHomeRowEndInset] 为 0dp。
 */
@Composable
fun HomeContentChildRow(
    fullWidth: Boolean,
    rowEndInset: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // A negative inset is clamped, so -4.dp becomes 0.dp, because Modifier.padding rejects
    // negative values.
    val endInset = rowEndInset.coerceAtLeast(0.dp)
    // Exactly one side gets the inset, so it is never applied twice. With 12.dp, a full-width row
    // gets 12.dp in the local and 0.dp padding, and any other row gets the reverse.
    CompositionLocalProvider(LocalHomeRowEndInset provides if (fullWidth) endInset else 0.dp) {
        Column(
            modifier = modifier.padding(end = if (fullWidth) 0.dp else endInset),
            content = { content() },
        )
    }
}

/** 去掉 end 方向 padding，其余方向保持不变。 */
fun PaddingValues.withoutEnd(layoutDirection: LayoutDirection): PaddingValues = PaddingValues(
    start = calculateStartPadding(layoutDirection),
    top = calculateTopPadding(),
    end = 0.dp,
    bottom = calculateBottomPadding(),
)
