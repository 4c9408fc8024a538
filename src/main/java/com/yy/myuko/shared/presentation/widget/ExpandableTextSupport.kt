package com.yy.myuko.shared.presentation.widget

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowUpSmall
import com.yy.myuko.shared.presentation.res.icon.arrowDownSmall

/** Measures [value] in [measureStyle] within [constraints], cut at [maxLines]. */
fun interface TextMeasure {
    operator fun invoke(
        value: String,
        measureStyle: TextStyle,
        constraints: Constraints,
        maxLines: Int,
    ): TextLayoutResult
}

/** The two slots [ExpandableText] subcomposes: the body text and the expand/collapse action. */
internal enum class ExpandableTextSlot { Text, Action }

/** The body's line geometry that the action's placement reads. */
internal interface ExpandableTextLayoutInfo {
    val lineCount: Int

    fun getLineBaseline(lineIndex: Int): Float

    fun getLineRight(lineIndex: Int): Float
}

/** Where the action is placed, in pixels from the layout's top left. */
internal data class ExpandableTextPosition(val x: Int, val y: Int)

object ExpandableTextDefaults {
    /** The body in bodyMedium, the action in brand colour; collapsed shows "展开", expanded "收起". */
    @Composable
    fun style(): ExpandableTextStyle = ExpandableTextStyle(
        textStyle = MyukoTheme.typography.bodyMedium.copy(color = MyukoTheme.colorScheme.textAndIconColorSecondary),
        actionTextStyle = MyukoTheme.typography.bodyMedium.copy(color = MyukoTheme.colorScheme.brandColor),
        ellipsis = "…",
        expandActionText = "收起",
        collapseActionText = "展开",
        collapsedActionSpacing = 4.dp,
        expandedActionSpacing = 4.dp,
        collapsedActionImageVector = AppIcons.arrowDownSmall,
        expandedActionImageVector = AppIcons.ArrowUpSmall,
        collapsedActionImageTint = MyukoTheme.colorScheme.brandColor,
        expandedActionImageTint = MyukoTheme.colorScheme.brandColor,
    )
}
