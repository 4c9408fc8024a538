/*
 * Picks the form of an episode status line that fits the width a card actually gets. The helper
 * functions split the text at its last separator into an episode part and an update-time part,
 * then build a list of ever shorter candidates. The composables measure these candidates against
 * the layout constraints and render the first one that fits, falling back to the shortest. When
 * the big-font setting allows more than one line, the wrapped path also offers each candidate
 * broken into two lines after the separator.
 */
package com.yy.myuko.shared.presentation.widget.film

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints

import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.rememberBigFontMaxLines

/**
 * The ASCII bar, the full-width bar and '#' all count as separators, and the last one in the text
 * decides where it splits.
 */
private val EPISODE_STATUS_SEPARATORS = charArrayOf('|', '｜', '#')
/**
 * The tail after the separator counts as update-time metadata only if it contains the weekday
 * character or a clock time such as 22:00 or 9:30.
 */
private val UPDATE_TIME_PATTERN = Regex("周|\\d{1,2}:\\d{2}")
private val CLOCK_TIME_PATTERN = Regex("\\d{1,2}:\\d{2}")
/**
 * This is applied to the time part after clock times are removed, so "周二 22:00" yields "周二".
 */
private val WEEKDAY_PATTERN = Regex("每?周[一二三四五六日天]")

@Composable
fun EpisodeStatusLine(
    text: String,
    style: TextStyle,
    color: Color = Color.Unspecified,
) {
    // 大字号下单行装不下时允许多行换行而不是整行 …，给状态更多展示空间。
    val maxLines = rememberBigFontMaxLines()
    // Above one line the wrapped path does all measuring and rendering, and the single-line logic
    // below never runs.
    if (maxLines > 1) {
        EpisodeStatusLineWrapped(text, style, color, maxLines)
        return
    }
    val candidates = remember(text) { episodeStatusFitCandidates(text) }
    // A single candidate means there is no recognised separator with a time tail, so there is
    // nothing to shorten and measuring is skipped.
    if (candidates.size == 1) {
        SingleText(text, color = color, overflow = TextOverflow.Ellipsis, style = style)
        return
    }

    val measurer = rememberTextMeasurer(cacheSize = 4)
    BoxWithConstraints {
        val maxWidth = constraints.maxWidth
        val fittedText = remember(candidates, maxWidth, style, measurer) {
            // An unbounded width cannot be measured against, so the full text is used.
            if (maxWidth == Constraints.Infinity) {
                candidates.first()
            } else {
                // Candidates run from longest to shortest; if none fits on one line, the last one
                // (the bare episode part) is shown and ellipsized.
                candidates.firstOrNull { candidate ->
                    measurer.measure(candidate, style = style, softWrap = false, maxLines = 1).size.width <= maxWidth
                } ?: candidates.last()
            }
        }
        SingleText(fittedText, color = color, overflow = TextOverflow.Ellipsis, style = style)
    }
}

/**
 * 大字号多行换行版本：优先作为一整行放得下就放一行；放不下时按自然断点（如 `"更新第40集 |"`）
 * 换成最多 `maxLines` 行，保证长状态能完整展示。
 *
 * 每张卡片独立选出最合适的档位：在渲染期用 [TextMeasurer] 量卡片实际可用宽度，按从全文到逐级缩短的
 * 候选依次取「首个放得下」的档位。
 */
@Composable
private fun EpisodeStatusLineWrapped(
    text: String,
    style: TextStyle,
    color: Color,
    maxLines: Int,
) {
    val candidates = remember(text) { episodeStatusWrapCandidates(text) }
    if (candidates.size == 1) {
        SingleText(text, color = color, overflow = TextOverflow.Ellipsis, maxLines = maxLines, style = style)
        return
    }
    val measurer = rememberTextMeasurer(cacheSize = 8)
    BoxWithConstraints {
        val maxWidth = constraints.maxWidth
        val fittedText = remember(text, candidates, maxWidth, style, measurer, maxLines) {
            when {
                // 无宽度约束（如 LazyRow）：没法量，退回完整文本多行展示。
                maxWidth == Constraints.Infinity -> text
                // 整段文本本就放得下一行：保持原样，省去逐个量同一组候选。
                measurer.measure(text, style = style, softWrap = false, maxLines = 1).size.width <= maxWidth ->
                    text
                else -> candidates.firstOrNull { candidate ->
                    val layout = measurer.measure(
                        text = candidate,
                        style = style,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = maxLines,
                        constraints = Constraints(maxWidth = maxWidth),
                    )
                    // A candidate fits only if it stays within maxLines in height and no line was
                    // cut with an ellipsis.
                    !layout.didOverflowHeight && (0 until layout.lineCount).none(layout::isLineEllipsized)
                } ?: candidates.last()
            }
        }
        SingleText(fittedText, color = color, overflow = TextOverflow.Ellipsis, maxLines = maxLines, style = style)
    }
}

/**
 * 单行模式的候选序列：从完整文本起，依次为去掉末尾「更」、只留星期、只留集数等逐级缩短的版本。
 */
fun episodeStatusFitCandidates(text: String): List<String> {
    // For example, "更新第40集 | 周二 22:00更" yields the full text, "更新第40集 | 周二 22:00", "更新第40集 | 周二"
    // and "更新第40集", in that order.
    val separatorIndex = text.lastIndexOfAny(EPISODE_STATUS_SEPARATORS)
    if (separatorIndex < 0) return listOf(text)

    val dataTimePart = text.substring(separatorIndex + 1).trim()
    // An empty tail, or one without a time match, means the separator is not a status separator,
    // so the text is kept whole.
    if (dataTimePart.isEmpty() || !UPDATE_TIME_PATTERN.containsMatchIn(dataTimePart)) {
        return listOf(text)
    }

    val episodePart = text.substring(0, separatorIndex).trim()
    // The separator keeps its surrounding whitespace, from the end of the trimmed head to the
    // first non-blank character of the tail, so shortened candidates keep spacing such as " | ".
    val separator = text.substring(text.substring(0, separatorIndex).trimEnd().length, separatorIndex + 1 + text.substring(separatorIndex + 1).indexOfFirst { !it.isWhitespace() })
    val timePart = dataTimePart.removeSuffix("更").trimEnd()
    if (episodePart.isEmpty()) {
        // With nothing before the separator, only the tail and its version without a trailing 更
        // remain; the second is dropped when stripping changes nothing or leaves it empty.
        return listOfNotNull(text, dataTimePart, timePart.takeUnless { it.isEmpty() || it == dataTimePart })
    }

    // The weekday-only step exists only when the tail mentions the weekday character; with a clock
    // time alone, weekdayPart stays null.
    val weekdayPart = if (dataTimePart.contains('周')) {
        WEEKDAY_PATTERN.find(timePart.replace(CLOCK_TIME_PATTERN, ""))?.value
    } else {
        null
    }
    // The weekday step is skipped when it equals timePart, and distinct drops any other steps that
    // produce the same string.
    return listOfNotNull(
        text,
        timePart.takeIf { it != dataTimePart }?.let { episodePart + separator + it },
        weekdayPart
            ?.takeIf { it != timePart }
            ?.let { episodePart + separator + it },
        episodePart,
    ).distinct()
}

/**
 * 在候选行里的最后一个分隔符后断行：`"更新第40集 | 周二 22:00"` →
 * `"更新第40集 |\n周二 22:00"`。大字号下装不进同行时，配合多行上限而不是掐掉结构。
 * 分隔符留在上方，换行落在元数据开头。
 */
fun episodeStatusSplitAtSeparator(text: String): String? {
    val separatorIndex = text.lastIndexOfAny(EPISODE_STATUS_SEPARATORS)
    // Index 0 means nothing precedes the separator, so there is no head to keep on the first line.
    if (separatorIndex <= 0) return null
    val head = text.substring(0, separatorIndex + 1).trim()
    val tail = text.substring(separatorIndex + 1).trim()
    // A head that is only the separator, or a tail without a time match, is not split.
    if (tail.isEmpty() || head.length <= 1 || !UPDATE_TIME_PATTERN.containsMatchIn(tail)) return null
    return "$head\n$tail"
}

/**
 * 多行换行模式的候选序列：每档先试「分隔符后断行」的两行版，再试
 * 单行版——断开的两半未必 fit（如 `"更新第40集 | 周二"` + `"22:00"`），而单行的缩短档
 * 或许整段就放得下。按从大到小命中优先，[EpisodeStatusLineWrapped] 取首个适配。
 */
fun episodeStatusWrapCandidates(text: String): List<String> =
    episodeStatusFitCandidates(text).flatMap { candidate ->
        listOfNotNull(episodeStatusSplitAtSeparator(candidate), candidate)
    }.distinct()
