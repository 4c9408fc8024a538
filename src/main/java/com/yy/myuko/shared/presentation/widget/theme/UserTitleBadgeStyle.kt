/*
 * Holds text layout and a width cap for user title badges in a static composition local, read back
 * through a theme extension property; composables with no provider get the default instance.
 */
package com.yy.myuko.shared.presentation.widget.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.ui.foundation.theme.MyukoTheme

/**
 * 用户称号（专属头衔）气泡样式。
 *
 * 本类只承载**排版**（[textStyle] 含 fontSize / fontWeight / lineHeight，不指定颜色）+ [maxBubbleWidth]；**配色不在此**。
 * 入口走 `MyukoTheme.userTitleBadgeStyle`。
 * 纯展示，无状态。
 */
@Immutable
data class UserTitleBadgeStyle(
    /** 称号文字基础样式（默认 8sp · Medium · 行高 12sp）。 */
    val textStyle: TextStyle,
    /** 气泡最大宽度。 */
    val maxBubbleWidth: Dp
)

/**
 * The style carries no text colour, so callers must supply colour themselves.
 */
private val DefaultUserTitleBadgeStyle = UserTitleBadgeStyle(
    textStyle = TextStyle(fontSize = 8.sp, fontWeight = FontWeight.Medium, lineHeight = 12.sp),
    maxBubbleWidth = 160.dp
)

/**
 * Being static, providing a new value recomposes the whole subtree under the provider, not just
 * the readers.
 */
private val LocalUserTitleBadgeStyle = staticCompositionLocalOf { DefaultUserTitleBadgeStyle }

/**
 * 当前用户称号气泡样式，未提供时为 [DefaultUserTitleBadgeStyle]。
 */
val MyukoTheme.userTitleBadgeStyle: UserTitleBadgeStyle
    /**
     * Callable only during composition.
     */
    @Composable @ReadOnlyComposable get() = LocalUserTitleBadgeStyle.current
