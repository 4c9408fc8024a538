/*
 * Draws the bottom bar of the download selection screen from a DownloadSelectState, reporting taps
 * outward only through onAction by way of the bottomBar* click helpers. Everything hinges on
 * state.isMultiSelect. In multi-select mode it shows a page toggle with optional quota text, a
 * submit button labelled with the selected count, and an optional limit hint. Otherwise it shows
 * the cache-list entry with its badge, followed by either a login prompt or the remaining-quota
 * line. The bar keeps no state of its own, so every visible change must come from a new state and
 * recomposition.
 */
package com.yy.myuko.shared.presentation.screen.download

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Badge
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.check1
import com.yy.myuko.shared.presentation.res.icon.circle
import com.yy.myuko.shared.presentation.res.icon.downloadList
import com.yy.myuko.shared.presentation.widget.InlineHelperText
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.UniversalButton

/**
 * Stateless composable: it only reads state and forwards intents, so behaviour lives with whoever
 * handles DownloadSelectAction.
 */
@Composable
private fun DownloadBottomBar(
    state: DownloadSelectState,
    onAction: (DownloadSelectAction) -> Unit,
) {
    // The page background sits on this outer column, so the divider and all content below it share
    // one surface.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(MyukoTheme.colorScheme.bgColorPage),
    ) {
        // 视觉分隔线：0.5dp 边框色
        HorizontalDivider(
            thickness = 0.5.dp,
            color = MyukoTheme.colorScheme.componentStroke,
        )
        // The system navigation-bar inset and the theme padding both add to the inner edge, so
        // content clears the gesture area and still keeps its own spacing; spacedBy(small)
        // separates the rows, hint and quota line.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    // navigationBarsPadding 处理底部手势 / 按键栏避让
                    .navigationBarsPadding()
                    .padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.medium),
            verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 第一行：仅多选模式展示——左侧为「全选」，右侧为「开始下载(n)」。
            if (state.isMultiSelect) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) measures the button first at its natural width and gives this
                    // toggle area the rest, so long quotaText cannot squeeze the button; semantics
                    // come only from bottomBarSelectSemantics, and a null interactionSource lets
                    // clickable manage its own.
                    Row(
                        modifier =
                            Modifier
                                .weight(1f)
                                .semantics { bottomBarSelectSemantics(state, this) }
                                .clickable(
                                    interactionSource = null,
                                    indication = LocalFocusRingOnlyIndication.current,
                                    enabled = true,
                                    onClick = { bottomBarToggleClick(onAction) },
                                ),
                        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.small),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // 全选态：check1 + 图标自带颜色
                        // 未全选态：circle + 禁用色
                        val checkIcon =
                            if (state.isCurrentPageFullySelected) {
                                // Chosen only when the current page is fully selected; a partial
                                // selection still shows the empty circle.
                                AppIcons.check1
                            } else {
                                AppIcons.circle
                            }
                        // Unspecified makes Icon draw the vector's own colours with no tint, while
                        // the unselected state is forced to the disabled colour.
                        val checkTint =
                            if (state.isCurrentPageFullySelected) {
                                Color.Unspecified // 使用图标自带颜色
                            } else {
                                MyukoTheme.colorScheme.textAndIconColorDisabled
                            }
                        // No contentDescription here, so screen readers get the toggle's meaning
                        // only from the parent row's semantics block.
                        Icon(
                            imageVector = checkIcon,
                            contentDescription = null,
                            modifier = Modifier.size(MyukoTheme.paddings.huge),
                            tint = checkTint,
                        )
                        // Stacks the label above the optional quota text so the row's height grows
                        // only when quotaText is non-empty.
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            SingleText(
                                text = "全选",
                                style = MyukoTheme.typography.bodyMedium,
                                color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                            )
                            if (state.quotaText.isNotEmpty()) {
                                // 仅在 quotaText 非空时展示额度文案。
                                SingleText(
                                    text = state.quotaText,
                                    style = MyukoTheme.typography.labelSmall,
                                    color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                                )
                            }
                        }
                    }
                    // The count comes straight from selectedEpisodeNumbers; with episodes 3, 5 and
                    // 8 selected the label reads 开始下载(3).
                    val count = state.selectedEpisodeNumbers.size
                    // Enabled needs at least one selection and no submit in flight; while
                    // isSubmittingDownload is true the button shows loading and stays disabled, so
                    // repeated taps do not reach bottomBarSubmitClick.
                    UniversalButton(
                        text = "开始下载($count)",
                        enabled = state.selectedEpisodeNumbers.isNotEmpty() && !state.isSubmittingDownload,
                        modifier = Modifier.testTag("batch_download_button"),
                        isLoading = state.isSubmittingDownload,
                        shape = MyukoTheme.shapes.full,
                        contentPadding = PaddingValues(
                            horizontal = MyukoTheme.paddings.extraLarge,
                            vertical = MyukoTheme.paddings.mediumLarge,
                        ),
                        onClick = { bottomBarSubmitClick(onAction) },
                    )
                }
                // 选择上限提示，仅在有提示文案时展示。
                state.selectionLimitHint?.let { hint ->
                    InlineHelperText(
                        text = hint,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // 第二行：进入多选前的常态入口。
            if (!state.isMultiSelect) {
                // Not weighted, so the clickable area is only as wide as the icon, label and
                // badge, centred by the parent column.
                Row(
                    modifier =
                        Modifier
                            .clickable(
                                interactionSource = null,
                                indication = LocalFocusRingOnlyIndication.current,
                                enabled = true,
                                onClick = { bottomBarSelectAllClick(onAction) },
                            ),
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        // 常驻入口，警告色图标
                        imageVector = AppIcons.DownloadList,
                        contentDescription = null,
                        modifier = Modifier.size(MyukoTheme.paddings.huge),
                        tint = MyukoTheme.colorScheme.warningColor,
                    )
                    SingleText(
                        text = "查看缓存列表",
                        style = MyukoTheme.typography.bodyMedium,
                        color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                    )
                    // Only positive counts show the badge; zero hides it, and a count of 4 renders
                    // the text 4.
                    if (state.cachingBadgeCount > 0) {
                        // 角标：错误色背景 / 反色文字
                        Badge(
                            containerColor = MyukoTheme.colorScheme.errorColor,
                            contentColor = MyukoTheme.colorScheme.textAndIconColorAnti,
                        ) {
                            SingleText(
                                text = state.cachingBadgeCount.toString(),
                            )
                        }
                    }
                }
            }
            // 非多选时展示额度状态：未登录提示登录，已登录且额度有限时展示剩余免费次数。
            val quota = state.quota
            // The quota section appears only outside multi-select; the logged-out prompt takes
            // precedence, and a logged-in user with a null or unlimited quota sees nothing here.
            // Reading state.quota once into a local makes the null check and the later reads use
            // the same value.
            if (!state.isMultiSelect) {
                if (!state.isLoggedIn) {
                    SingleText(
                        text = "登录后即可下载剧集",
                        style = MyukoTheme.typography.labelLarge,
                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                    )
                } else if (quota != null && !quota.isUnlimited) {
                    // For example, remaining 2 with isLowRemaining true shows the 2 in the warning
                    // colour, and the same count with isLowRemaining false shows it in the success
                    // colour; the threshold itself is decided by the quota object.
                    val remaining = quota.remaining
                    // 剩余较少时用警告色，否则用成功色
                    val emphasisColor =
                        if (quota.isLowRemaining) {
                            MyukoTheme.colorScheme.warningColor
                        } else {
                            MyukoTheme.colorScheme.successColor
                        }
                    SingleText(
                        text =
                            buildAnnotatedString {
                                append("今日剩余免费下载次数：")
                                // The span covers only the appended number; the surrounding text
                                // keeps the secondary colour passed to SingleText.
                                withStyle(style = SpanStyle(color = emphasisColor, fontWeight = FontWeight.Medium)) {
                                    append(remaining.toString())
                                }
                                append(" 次")
                            },
                        style = MyukoTheme.typography.labelLarge,
                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                    )
                }
            }
        }
    }
}
