/*
 * Renders the blocked-authors part of the danmaku filter: an entry row that shows the blocked
 * count and reports taps, and the panel content with a title bar followed by either an empty state
 * or a header and a scrolling list. Each BlockedAuthorEntry is turned into strings by the helper
 * extensions at the end (title, sample hint, source label, count text), and those strings feed the
 * private row composables. No state is kept here; taps only go back out through callbacks, and
 * onUnblock receives the entry's authorId. A row disappears only when the caller passes a new
 * entries list without that author.
 */
package com.yy.myuko.shared.presentation.screen.episode.danmaku.filter

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.report.BlockedAuthorEntry
import com.yy.myuko.shared.domain.report.BlockedAuthorSource
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRight
import com.yy.myuko.shared.presentation.res.icon.EmptyItem

/**
 * "屏蔽用户" 面板的内容层。
 *
 * [closeAtStart] 为 true 时关闭钮在标题左侧，否则在右侧。[maxListHeight] 为列表可视上限(dp)。
 *
 * 空状态显示占位插画([AppIcons.EmptyItem])与提示文案。
 */
@Composable
fun DanmakuBlockedAuthorsContent(
  entries: List<BlockedAuthorEntry>,
  onUnblock: (String) -> Unit,
  onClose: () -> Unit,
  closeIcon: ImageVector,
  closeDescription: String,
  modifier: Modifier = Modifier,
  maxListHeight: Int = 420,
  closeAtStart: Boolean = false,
  titleStyle: TextStyle? = null,
) {
  val colorScheme = MyukoTheme.colorScheme
  val paddings = MyukoTheme.paddings
  // A titleStyle passed by the caller is used as is; only a null value falls back to bodyLarge
  // with a 22sp line height.
  val resolvedTitleStyle = titleStyle
    ?: MyukoTheme.typography.bodyLarge.copy(lineHeight = 22.sp)
  Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(paddings.large),
    horizontalAlignment = Alignment.Start,
  ) {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(paddings.large),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The two closeAtStart branches are exclusive, so exactly one close icon appears, either
      // before or after the title. The leading icon is sized by paddings.huge and the trailing one
      // by paddings.extraLarge.
      if (closeAtStart) {
        Icon(
          imageVector = closeIcon,
          contentDescription = closeDescription,
          modifier = Modifier
            .size(paddings.huge)
            .clickable(
              indication = LocalFocusRingOnlyIndication.current,
              interactionSource = null,
              onClick = onClose,
            ),
          tint = colorScheme.textAndIconColorPrimary,
        )
      }
      // weight(1f) gives the title all the width the icon leaves, which pushes the icon to the
      // very edge on whichever side it sits.
      Text(
        text = "屏蔽用户",
        modifier = Modifier.weight(1f),
        color = colorScheme.textAndIconColorPrimary,
        style = resolvedTitleStyle,
      )
      if (!closeAtStart) {
        Icon(
          imageVector = closeIcon,
          contentDescription = closeDescription,
          modifier = Modifier
            .size(MyukoTheme.paddings.extraLarge)
            .clickable(
              indication = LocalFocusRingOnlyIndication.current,
              interactionSource = null,
              onClick = onClose,
            ),
          tint = colorScheme.textAndIconColorPrimary,
        )
      }
    }

    // The count header and the list are composed only when there is at least one entry. An empty
    // list shows only the illustration and hint.
    if (entries.isEmpty()) {
      BlockedAuthorsEmptyState()
    } else {
      BlockedAuthorsListHeader(blockedAuthorsCountText(entries))
      // heightIn caps only the maximum height. With the default 420, a long list scrolls inside
      // 420.dp, while a short list keeps its natural height.
      LazyColumn(
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(max = maxListHeight.dp),
        verticalArrangement = Arrangement.spacedBy(paddings.large),
      ) {
        // Items are keyed by authorId so rows keep their identity when one is removed. LazyColumn
        // rejects duplicate keys, so entries must not repeat an authorId.
        items(
          items = entries,
          key = { entry -> entry.authorId },
        ) { entry ->
          BlockedAuthorRow(
            entry = entry,
            onUnblock = { onUnblock(entry.authorId) },
          )
        }
      }
    }
  }
}

/**
 * "屏蔽用户" 入口行：标题在左、"已屏蔽 N" 计数在右、箭头图标收尾。
 */
@Composable
fun DanmakuBlockedAuthorsEntryRow(
  count: Int,
  onClick: () -> Unit,
  titleStyle: TextStyle,
  countStyle: TextStyle,
  modifier: Modifier = Modifier,
  titleColor: Color? = null,
  countColor: Color? = null,
  spacing: Dp = MyukoTheme.paddings.medium,
) {
  val colorScheme = MyukoTheme.colorScheme
  // One resolved color tints both the count text and the arrow, so a custom countColor recolors
  // both.
  val resolvedCountColor = countColor ?: colorScheme.textAndIconColorAverage
  val resolvedTitleColor = titleColor ?: colorScheme.textAndIconColorPrimary
  // mergeDescendants folds the title, count and arrow into a single accessibility node with the
  // Button role. The arrow adds nothing to it because its contentDescription is null.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .semantics(mergeDescendants = true) {
        role = Role.Button
      }
      .clickable(
        indication = LocalFocusRingOnlyIndication.current,
        interactionSource = null,
        onClick = onClick,
      ),
    horizontalArrangement = Arrangement.spacedBy(spacing),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = "屏蔽用户",
      modifier = Modifier.weight(1f),
      color = resolvedTitleColor,
      style = titleStyle,
    )
    // The count is shown raw and has no upper limit here: for example, count 3 gives "已屏蔽 3".
    Text(
      text = "已屏蔽 $count",
      color = resolvedCountColor,
      style = countStyle,
    )
    Icon(
      imageVector = AppIcons.ArrowRight,
      contentDescription = null,
      modifier = Modifier.size(MyukoTheme.paddings.huge),
      tint = resolvedCountColor,
    )
  }
}

// 「取消屏蔽」按钮的最小高度
private val UnblockButtonMinHeight = 28.dp

/**
 * 空状态：插画 + 提示文案。
 */
@Composable
private fun BlockedAuthorsEmptyState() {
  val colorScheme = MyukoTheme.colorScheme
  val paddings = MyukoTheme.paddings
  val typography = MyukoTheme.typography
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .padding(vertical = paddings.extraColossal * 2),
    verticalArrangement = Arrangement.spacedBy(paddings.large),
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // Color.Unspecified as the tint leaves the illustration in its own colors instead of a single
    // tint color.
    Icon(
      imageVector = AppIcons.EmptyItem,
      contentDescription = null,
      modifier = Modifier.size(width = 120.dp, height = 86.dp),
      tint = Color.Unspecified,
    )
    Text(
      text = "还没有屏蔽的用户，点弹幕选「屏蔽此人」即可屏蔽",
      color = colorScheme.textAndIconColorAverage,
      style = typography.bodyMedium.copy(lineHeight = 20.sp),
      textAlign = TextAlign.Center,
    )
  }
}

/**
 * 列表区表头：左"已屏蔽"，右计数 N/1000（灰色）。
 */
@Composable
private fun BlockedAuthorsListHeader(countText: String) {
  val colorScheme = MyukoTheme.colorScheme
  val typography = MyukoTheme.typography
  val headerStyle = typography.bodySmall.copy(
    letterSpacing = 0.26.sp,
    lineHeight = 20.sp,
  )
  // SpaceBetween pins the label to the left edge and the count text to the right edge.
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = "已屏蔽",
      color = colorScheme.textAndIconColorAverage,
      style = headerStyle,
    )
    Text(
      text = countText,
      color = colorScheme.textAndIconColorAverage,
      style = headerStyle,
    )
  }
}

/**
 * 单条被屏蔽作者行：
 * 第 1 行昵称（标题）；第 2 行弹幕片段（无片段时不显示）；第 3 行来源；
 * 最右竖向居中「取消屏蔽」按钮。
 */
@Composable
private fun BlockedAuthorRow(
  entry: BlockedAuthorEntry,
  onUnblock: () -> Unit,
) {
  val colorScheme = MyukoTheme.colorScheme
  val typography = MyukoTheme.typography
  val paddings = MyukoTheme.paddings
  val title = entry.displayTitle()
  val sampleHint = entry.sampleHint()
  val sourceLabel = entry.sourceLabel()
  Row(
    modifier = Modifier
      .fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(paddings.large),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The text column takes the weighted width, so the unblock button keeps its natural size and
    // long titles wrap or ellipsize instead of squeezing it.
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(paddings.extraSmall),
      horizontalAlignment = Alignment.Start,
    ) {
      // The title may wrap to two lines and is then cut with an ellipsis. The sample hint below it
      // is limited to one line.
      Text(
        text = title,
        color = colorScheme.textAndIconColorPrimary,
        style = typography.bodyMedium.copy(lineHeight = 20.sp),
        maxLines = 2,
        overflow = TextOverflow.Ellipsis,
      )
      // A null hint omits the middle line entirely, so a row shows either two or three lines of
      // text.
      if (sampleHint != null) {
        Text(
          text = sampleHint,
          color = colorScheme.textAndIconColorAverage,
          style = typography.labelLarge.copy(lineHeight = 16.sp),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
      Text(
        text = sourceLabel,
        color = colorScheme.textAndIconColorAverage,
        style = typography.labelLarge.copy(lineHeight = 16.sp),
      )
    }
    // The button stays vertically centered against the text column because the row uses
    // CenterVertically.
    UnblockButton(onUnblock = onUnblock)
  }
}

/**
 * 行右侧「取消屏蔽」描边小按钮。
 */
@Composable
private fun UnblockButton(onUnblock: () -> Unit) {
  val colorScheme = MyukoTheme.colorScheme
  val typography = MyukoTheme.typography
  val paddings = MyukoTheme.paddings
  val shapes = MyukoTheme.shapes
  // Modifier order matters here. The border is drawn outside the clickable area, and the padding
  // comes after clickable, so the padded space inside the border also responds to taps. The 28.dp
  // minimum height holds even when the text is shorter.
  Box(
    modifier = Modifier
      .heightIn(min = UnblockButtonMinHeight)
      .border(
        width = 1.dp,
        color = colorScheme.componentBorder,
        shape = shapes.full,
      )
      .semantics {
        role = Role.Button
      }
      .clickable(
        indication = LocalFocusRingOnlyIndication.current,
        interactionSource = null,
        onClick = onUnblock,
      )
      .padding(
        horizontal = paddings.mediumLarge,
        vertical = paddings.extraSmall,
      ),
    contentAlignment = Alignment.Center,
  ) {
    // maxLines = 1 keeps the label on one line. Combined with the row's weighted text column, this
    // leaves the button at its natural width.
    Text(
      text = "取消屏蔽",
      color = colorScheme.textAndIconColorPrimary,
      style = typography.bodySmall.copy(
        fontWeight = FontWeight.Medium,
        lineHeight = 20.sp,
      ),
      textAlign = TextAlign.Center,
      maxLines = 1,
    )
  }
}

/**
 * 列表表头计数文案：`N/1000`。
 */
internal fun blockedAuthorsCountText(entries: List<BlockedAuthorEntry>): String =
  "${entries.size}/1000"

/**
 * 行主标题：昵称优先；昵称为空时回退 `用户 …<authorId 后 4 位>`。
 */
internal fun BlockedAuthorEntry.displayTitle(): String {
  // isNotBlank means a nickname made only of whitespace also falls back. For example, authorId
  // "123456789" gives "用户 …6789"; an id shorter than four characters is used whole.
  if (nickname.isNotBlank()) return nickname
  return "用户 …${authorId.takeLast(4)}"
}

/**
 * 行第 2 行弹幕片段：片段为空时返回 null（不显示）。
 */
internal fun BlockedAuthorEntry.sampleHint(): String? {
  // ifBlank turns an empty or whitespace-only sample into null, which skips the prefix. For
  // example, "hi" becomes "来自弹幕：hi" and "  " becomes null.
  return sample.ifBlank { null }?.let { "来自弹幕：$it" }
}

/**
 * 行第 3 行来源：按 [BlockedAuthorEntry.source] 渲染。
 */
internal fun BlockedAuthorEntry.sourceLabel(): String =
  when (source) {
    // This when has no else branch, so it must list every BlockedAuthorSource value. Any new
    // source needs a label here before the code compiles.
    BlockedAuthorSource.Manual -> "弹幕屏蔽"
    BlockedAuthorSource.Report -> "举报时拉黑"
  }
