/*
 * Sizes and draws the centred playback error panel and builds the text and buttons it shows.
 * errorPanelMetrics turns the available size, one measured line height, the widest measured button
 * label and the button count into a layout decision. ErrorOverlay makes those measurements, calls
 * errorPanelMetrics, and then decides which buttons appear as pills and which move to footer
 * links. retryableErrorMessage rewrites raw failure text into user-facing copy with
 * isClientFailureCopy, isNetworkLikeFailure and LineSwitchWords, and the *PanelContent builders
 * pair that message with a button set for each failure case. switchToNextLineFromErrorPanel and
 * showLineSwitchTip carry out a line switch started from the panel.
 */
package com.yy.myuko.shared.presentation.screen.episode.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.shared.domain.playback.error.PlaybackError
import com.yy.myuko.shared.domain.playback.error.PlaybackLoadFailureReason
import com.yy.myuko.shared.presentation.screen.episode.EpisodeCopy
import com.yy.myuko.shared.presentation.screen.episode.EpisodeSelection
import com.yy.myuko.shared.presentation.screen.episode.model.PlayCatalogUiModel
import com.yy.myuko.shared.presentation.widget.isNetworkErrorCopy

/* ==========================================
 * Layout
 * ========================================== */

private val LineSwitchWords = listOf("线路", "换源", "切换", "更换")

/** 客户端侧失败文案；命中时改写为统一的用户态提示。 */
private val ClientFailureCopy = setOf(
    PlaybackError.Load.PlayersFailed("").message,
    PlaybackError.Load.ParseFailed("").message,
    "播放出了点问题，重试一下",
    "设备不支持当前清晰度，换低一点试试",
    "当前播放源暂时无法播放，请换个播放源试试",
    "视频加载失败，请重试",
    "播放链接已失效，点重试重新加载",
    "本地缓存已被删除，点重试重新加载",
    "播放中断，点重试重新加载",
    "加载失败，请点击刷新重试",
)

/**
 * 计算错误浮层三态布局。
 *
 * 正文行数、按钮宽度和主/次按钮状态由内容描述决定；高度档位负责把正文、
 * 按钮和脚注裁剪到可用区域内。
 */
fun errorPanelMetrics(
    form: ErrorPanelForm,
    maxWidth: Dp,
    maxHeight: Dp,
    textLineHeight: Dp,
    measuredButtonTextWidth: Dp,
    buttonCount: Int,
): ErrorPanelMetrics {
    // Only LandscapeFull uses the landscape pill size, the wider pill gap and the larger message
    // side padding; both portrait forms share the other values.
    val landscape = form == ErrorPanelForm.LandscapeFull
    // Compact mode starts when either the height or the width is below its threshold. Only compact
    // mode trims lines or pills, and it also hides the footer.
    val compactScale =
        maxHeight < ErrorPanelDefaults.ShortMaxHeight ||
            maxWidth < ErrorPanelDefaults.ThirdSplitMaxWidth
    val basePillWidth = if (landscape) ErrorPanelDefaults.LandscapePillWidth else ErrorPanelDefaults.PillWidth
    val pillHeight = if (landscape) ErrorPanelDefaults.LandscapePillHeight else ErrorPanelDefaults.PillHeight
    val horizontalPadding = if (landscape) 16.dp else 12.dp
    // The 16dp gap applies only to a non-PortraitHalf form outside compact mode; every other case
    // uses 12dp.
    val stableBlockGap = if (form != ErrorPanelForm.PortraitHalf && !compactScale) 16.dp else 12.dp
    // Content width is the full width minus the outer margin on both sides.
    val availableContentWidth =
        (maxWidth - ErrorPanelDefaults.OuterHorizontalMargin * 2)
    // Two pills share the content width minus one gap, capped at the base width. Example: 200dp of
    // content with a 12dp gap gives (200 − 12) / 2 = 94dp per pill, unless the base width is
    // smaller.
    val pillWidth = minOf(
        basePillWidth,
        (availableContentWidth - horizontalPadding) / 2,
    )

    // In compact mode the required width follows the widest measured label plus text padding on
    // both sides, and is never below CompactMinPillWidth. Otherwise it is the fixed MinPillWidth.
    val neededPillWidth =
        if (compactScale) {
            maxOf(
                ErrorPanelDefaults.CompactMinPillWidth,
                measuredButtonTextWidth + ErrorPanelDefaults.PillTextPadding * 2,
            )
        } else {
            ErrorPanelDefaults.MinPillWidth
        }
    // Pills go side by side only if the halved width meets the required width.
    val canUseTwoPills = pillWidth >= neededPillWidth
    // Single-pill mode only happens in compact mode. Outside compact mode, two buttons that do not
    // fit side by side leave twoPills and singlePill both false, and ErrorOverlay then moves the
    // secondary button to the footer.
    var singlePill = !canUseTwoPills && compactScale
    // Compact mode starts with 2 message lines and other modes with 3. Only the compact branch
    // below lowers the count.
    var maxLines = if (compactScale) 2 else 3
    var stackPills = false

    // Total height for a given line count and stacking: both outer vertical margins, the text
    // lines, the gap above the pills when any text shows, and one or two pill rows. Example: 2
    // lines at 20dp with a 12dp gap and no stacking need 2×margin + 40 + 12 + pillHeight.
    fun needed(lines: Int, stacked: Boolean): Dp {
        val pillsHeight = if (stacked) pillHeight * 2 + ErrorPanelDefaults.StackedPillGap else pillHeight
        val textHeight = if (lines == 0) 0.dp else textLineHeight * lines
        val headerHeight = if (lines > 0) stableBlockGap else 0.dp
        return ErrorPanelDefaults.OuterVerticalMargin * 2 + textHeight + headerHeight + pillsHeight
    }

    // Outside compact mode no height check runs, so 3 lines are kept however short the area is.
    if (compactScale) {
        // When single-pill mode would hide one of two buttons, both are first tried stacked
        // vertically so both stay visible.
        val initiallyStacked = singlePill && buttonCount >= 2
        if (initiallyStacked) {
            stackPills = true
            singlePill = false
        }
        // Fallbacks in order: the full line count, then one line with the same stacking, then one
        // unstacked pill with one line, and finally zero lines.
        if (needed(maxLines, initiallyStacked) > maxHeight) {
            if (needed(1, initiallyStacked) > maxHeight) {
                // When even one line does not fit with initiallyStacked, stackPills is cleared and
                // singlePill set, so only one button shows. The line count below is then
                // checked against the unstacked pill height.
                if (initiallyStacked) {
                    stackPills = false
                    singlePill = true
                }
                // Zero lines hides the message text entirely while the pill still shows. Without
                // stacking, needed(1, false) equals the failed check above, so this path always
                // ends at 0.
                maxLines = if (needed(1, false) <= maxHeight) 1 else 0
            } else {
                maxLines = 1
            }
        }
    }

    return ErrorPanelMetrics(
        blockGap = stableBlockGap,
        pillWidth = if (canUseTwoPills) {
            pillWidth
        } else {
            // When two pills do not fit, at most one pill sits per row (single, stacked, or with
            // the secondary moved to the footer). Each pill may therefore use the base width,
            // clipped to the content width and never negative.
            minOf(basePillWidth, availableContentWidth).coerceAtLeast(0.dp)
        },
        pillHeight = pillHeight,
        pillGap = horizontalPadding,
        textExtraPadding = if (landscape) 50.dp else 8.dp,
        maxLines = maxLines,
        showFooter = !compactScale,
        twoPills = canUseTwoPills,
        singlePill = singlePill,
        stackPills = stackPills,
    )
}

/** 居中错误面板：正文、主/次按钮胶囊与底部错误码/链接。 */
@Composable
fun ErrorOverlay(
    content: ErrorPanelContent,
    form: ErrorPanelForm,
    modifier: Modifier = Modifier,
    errorCode: String? = null,
) {
    // BoxWithConstraints supplies the maxWidth and maxHeight that feed errorPanelMetrics.
    BoxWithConstraints(
        modifier = modifier.testTag("player_error_panel"),
        contentAlignment = Alignment.Center,
    ) {
        val messageStyle = MyukoTheme.typography.bodyMedium.copy(
            fontSize = 14.sp,
            fontWeight = FontWeight.Normal,
        )
        val buttonStyle = MyukoTheme.typography.bodyMedium.copy(
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        val textMeasurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // Measures each present label on one line and keeps the widest, converted from pixels to
        // dp. It is keyed on both texts, the style and density, so it re-measures only when they
        // change; with no buttons it is 0dp.
        val buttonTextWidth = remember(content.primary?.text, content.secondary?.text, buttonStyle, density) {
            val widest = listOfNotNull(content.primary, content.secondary).maxOfOrNull { button ->
                textMeasurer.measure(button.text, buttonStyle, maxLines = 1).size.width
            }
            if (widest != null) with(density) { widest.toDp() } else 0.dp
        }
        // 单行正文高度，用于估算可容纳的行数
        val textLineHeight = remember(messageStyle, density) {
            // One line's height, measured from a single character in the message style, stands in
            // for every line when estimating how many lines fit.
            with(density) { textMeasurer.measure("字", messageStyle, maxLines = 1).size.height.toDp() }
        }
        // The button count passed to the metrics is 2 only when both buttons exist; one-button or
        // secondary-only content passes 1.
        val hasBothButtons = content.primary != null && content.secondary != null
        val metrics = errorPanelMetrics(
            form,
            maxWidth,
            maxHeight,
            textLineHeight,
            buttonTextWidth,
            if (hasBothButtons) 2 else 1,
        )
        // In single-pill mode with both buttons, essentialIsSecondary picks the survivor: true
        // hides the primary, false hides the secondary.
        val hidePrimary = metrics.singlePill && hasBothButtons && content.essentialIsSecondary
        val hideSecondary = metrics.singlePill && hasBothButtons && !content.essentialIsSecondary
        val showPrimary = content.primary != null && !hidePrimary
        // The secondary shows as a pill only when there is no primary, the pills fit side by side,
        // they are stacked, or it replaces a hidden primary. In every other case it goes to the
        // footer.
        val showSecondary = content.secondary != null && !hideSecondary &&
            (content.primary == null || metrics.twoPills || metrics.stackPills || hidePrimary)
        // 未以胶囊显示的次按钮退到脚注链接
        val footerLinks = buildList {
            content.footerLink?.let { add(it) }
            if (!showSecondary) {
                content.secondary?.let { add(it) }
            }
        }
        // A blank error code counts as no code.
        val footerCode = errorCode?.takeIf { it.isNotBlank() }
        // The footer needs the metrics to allow it, and at least a code or one link.
        val showFooter = metrics.showFooter && (footerCode != null || footerLinks.isNotEmpty())

        Column(
            modifier = Modifier.padding(
                horizontal = ErrorPanelDefaults.OuterHorizontalMargin,
                vertical = ErrorPanelDefaults.OuterVerticalMargin,
            ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // maxLines 0 means no message text; the spacer below is skipped for the same reason.
            if (metrics.maxLines > 0) {
                Text(
                    text = content.message,
                    modifier = Modifier
                        .padding(horizontal = metrics.textExtraPadding)
                        .testTag("player_error_message"),
                    color = Color.White,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = metrics.maxLines,
                    style = messageStyle,
                )
            }
            if (showPrimary || showSecondary) {
                if (metrics.maxLines > 0) {
                    Spacer(Modifier.height(metrics.blockGap))
                }
                // Pills are held as lambdas so the same two can be placed in either order,
                // depending on the arrangement.
                val secondaryPill: @Composable () -> Unit = {
                    if (showSecondary) {
                        ErrorPill(
                            content.secondary!!,
                            false,
                            metrics.pillWidth,
                            metrics.pillHeight,
                            Modifier.testTag("player_error_secondary"),
                        )
                    }
                }
                val primaryPill: @Composable () -> Unit = {
                    content.primary?.takeIf { showPrimary }?.let { primary ->
                        ErrorPill(
                            primary,
                            true,
                            metrics.pillWidth,
                            metrics.pillHeight,
                            Modifier.testTag("player_error_primary"),
                        )
                    }
                }
                // Stacked pills put the primary on top; a row puts the secondary left and the
                // primary right.
                if (metrics.stackPills) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(ErrorPanelDefaults.StackedPillGap),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        primaryPill()
                        secondaryPill()
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(metrics.pillGap)) {
                        secondaryPill()
                        primaryPill()
                    }
                }
            }
            if (showFooter) {
                // The footer gap is blockGap minus 6dp, so 10dp or 6dp.
                Spacer(Modifier.height(metrics.blockGap - 6.dp))
                ErrorFooter(footerCode, footerLinks)
            }
        }
    }
}

/** 主/次操作胶囊按钮，按下时切换背景色。 */
@Composable
private fun ErrorPill(
    button: OverlayButton,
    primary: Boolean,
    width: Dp,
    height: Dp,
    modifier: Modifier = Modifier,
) {
    // Each pill keeps its own interaction source so its pressed state can drive its background;
    // the visible indication is only the focus ring from LocalFocusRingOnlyIndication.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Four backgrounds come from the primary flag and the pressed state; pressed is checked first
    // for the primary.
    val background = when {
        primary && pressed -> ErrorPanelDefaults.PrimaryPressedBackground
        primary -> ErrorPanelDefaults.PrimaryBackground
        pressed -> ErrorPanelDefaults.SecondaryPressedBackground
        else -> ErrorPanelDefaults.SecondaryBackground
    }
    // Modifier order matters. Clip comes before background so the fill is round, and padding comes
    // after clickable so the whole pill responds while only the label is inset.
    Box(
        modifier = modifier
            .size(width, height)
            .clip(CircleShape)
            .background(background)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = button.onClick,
            )
            .padding(horizontal = ErrorPanelDefaults.PillTextPadding),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = button.text,
            color = if (primary) ErrorPanelDefaults.PrimaryContent else ErrorPanelDefaults.SecondaryContent,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MyukoTheme.typography.bodyMedium.copy(
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}

/** 底部脚注：错误码与以「·」分隔的文字链接。 */
@Composable
private fun ErrorFooter(
    errorCode: String?,
    links: List<OverlayButton>,
) {
    val style = MyukoTheme.typography.bodySmall.copy(
        fontSize = 12.sp,
        lineHeight = 20.sp,
    )
    Row(
        modifier = Modifier.testTag("player_error_footer"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The separator is added only before an item that follows another, so the footer never
        // starts with "·".
        var needsSeparator = false
        if (errorCode != null) {
            Text(
                text = "错误码 $errorCode",
                color = ErrorPanelDefaults.FooterColor,
                maxLines = 1,
                style = style,
            )
            needsSeparator = true
        }
        for (link in links) {
            if (needsSeparator) {
                Text(
                    text = " · ",
                    color = ErrorPanelDefaults.FooterColor,
                    maxLines = 1,
                    style = style,
                )
            }
            // A minimum height of 32dp enlarges the tap target of each text link. With no
            // interaction source supplied, only the focus-ring indication applies.
            Box(
                modifier = Modifier
                    .defaultMinSize(minHeight = 32.dp)
                    .clickable(
                        interactionSource = null,
                        indication = LocalFocusRingOnlyIndication.current,
                        enabled = true,
                        onClick = link.onClick,
                    )
                    .testTag("player_error_link"),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = link.text,
                    color = ErrorPanelDefaults.FooterColor,
                    maxLines = 1,
                    style = style,
                )
            }
            needsSeparator = true
        }
    }
}

/** 判断播放失败文案是否为客户端侧的内部/技术态文案。 */
fun isClientFailureCopy(raw: String): Boolean =
    raw.isBlank() || PlaybackLoadFailureReason.fromMessage(raw) != null ||
        raw in ClientFailureCopy

/** 播放叠加层是否应额外隐藏半屏底部应用内栏。 */
val CenterOverlayState.hidesHalfScreenBottomBar: Boolean
    get() = isErrorPanel()

/** 判断居中浮层是否承载「换线路 / 重试 / 反馈」等播放自救语义。 */
fun CenterOverlayState.isErrorPanel(): Boolean =
    this is CenterOverlayState.SourceError ||
        this is CenterOverlayState.PlaybackError ||
        this is CenterOverlayState.Unavailable

/** 判断播放失败文案是否属于网络类失败。 */
fun isNetworkLikeFailure(raw: String): Boolean =
    raw.isBlank() ||
        isNetworkErrorCopy(raw) ||
        PlaybackLoadFailureReason.fromMessage(raw) in setOf(
            PlaybackLoadFailureReason.SourceNetwork,
            PlaybackLoadFailureReason.SourceList,
        )

/** 构造这部剧暂时无法播放的面板文案。 */
fun lineBrokenErrorPanelContent(
    onRetry: () -> Unit,
    onBrowseOther: () -> Unit,
    onFeedback: () -> Unit,
): ErrorPanelContent =
    ErrorPanelContent(
        message = "这部剧暂时无法播放，正在加急修复中，请稍后再试",
        primary = OverlayButton("重试", onRetry, true),
        secondary = OverlayButton("看看别的剧", onBrowseOther, false),
        footerLink = OverlayButton("反馈问题", onFeedback, false),
        essentialIsSecondary = true,
    )

/** 构造断网后等待恢复自动播放的面板。 */
fun offlineWaitPanelContent(onRetry: () -> Unit): ErrorPanelContent =
    ErrorPanelContent(
        message = "网络已断开，恢复后自动播放",
        primary = OverlayButton("重试", onRetry, true),
        secondary = null,
        footerLink = null,
    )

/** 构造播放失败面板，`canSwitchSource=false` 时隐藏「换线路」按钮。 */
fun playbackErrorPanelContent(
    message: String,
    canSwitchSource: Boolean,
    onSwitchSource: () -> Unit,
    onRetry: () -> Unit,
    onFeedback: () -> Unit,
): ErrorPanelContent =
    if (canSwitchSource) {
        // With line switching, retry stays primary, switching is the secondary pill and feedback
        // becomes a footer link.
        ErrorPanelContent(
            message = message,
            primary = OverlayButton("重试", onRetry, true),
            secondary = OverlayButton("换线路", onSwitchSource, false),
            footerLink = OverlayButton("反馈问题", onFeedback, false),
        )
    } else {
        // Without line switching, feedback takes the secondary pill and there is no footer link.
        ErrorPanelContent(
            message = message,
            primary = OverlayButton("重试", onRetry, true),
            secondary = OverlayButton("反馈问题", onFeedback, false),
            footerLink = null,
        )
    }

/**
 * 收敛播放失败文案展示：内部/技术态文案不直接暴露给用户，
 * 改成统一的用户态提示。
 */
fun retryableErrorMessage(
    raw: String,
    fallback: String,
    canSwitchSource: Boolean,
    retryLaterCopy: Boolean = true,
    isOffline: Boolean = false,
    networkOfflineMessage: String? = null,
): String {
    // An offline message, when given, takes precedence over every other rewrite for network-like
    // failures, and isNetworkLikeFailure includes blank text.
    if (networkOfflineMessage != null && isNetworkLikeFailure(raw)) return networkOfflineMessage
    // Two known messages are matched exactly. The source-error text changes only when switching is
    // impossible, and the timeout text only when switching is possible; otherwise each falls
    // through to return raw unchanged.
    if (raw == "这条线路的片源出错了，换条线路试试") {
        if (!canSwitchSource) return "片源出错了，请稍后再试"
    } else if (raw == "加载超时，点击重试") {
        if (canSwitchSource) return "加载超时，可重试或手动切换线路"
    } else {
        // Blank text, text known to PlaybackLoadFailureReason, or any entry in ClientFailureCopy
        // counts as client-side failure copy.
        val clientFailure = isClientFailureCopy(raw)
        // With retryLaterCopy false, client failures become a short retry prompt, or an offline
        // line when isOffline is set. In this branch blank text also counts as a client failure,
        // so it never reaches fallback.
        if (!retryLaterCopy) {
            if (clientFailure && isOffline) return "无法连接至异次元世界~"
            if (clientFailure) return "播放出了点问题，重试一下"
            if (!canSwitchSource) {
                // When switching is impossible, a message containing any LineSwitchWords entry is
                // replaced, so the user is not told to switch lines. Example: raw text mentioning
                // "换源" becomes the generic retry copy.
                return if (LineSwitchWords.any { raw.contains(it) }) "播放出了点问题，重试一下" else raw
            }
        } else {
            if (!canSwitchSource) {
                // Only this branch returns fallback, and only for blank text when switching is
                // impossible.
                if (raw.isBlank()) return fallback
                if (clientFailure) return "暂时打不开，请稍后重试"
                return if (LineSwitchWords.any { raw.contains(it) }) "暂时打不开，请稍后重试" else raw
            }
            // With switching available, client failures suggest changing line, and other text is
            // kept as it is.
            if (clientFailure) return "当前线路暂时不可用，换条线路试试"
        }
    }
    return raw
}

/**
 * 构造打开失败/加载失败播放面板。
 *
 * [canSwitchSource] 为 true 时主操作为「换线路」，「重试」为副按钮。
 *
 * [onFixQuality]：设备不支持当前片源规格时，传入非空则主按钮为「切换清晰度」，
 * 否则主按钮为「反馈问题」。
 */
fun retryableErrorPanelContent(
    message: String,
    canSwitchSource: Boolean,
    onSwitchSource: () -> Unit,
    onRetry: () -> Unit,
    onFeedback: () -> Unit,
    onFixQuality: (() -> Unit)? = null,
): ErrorPanelContent =
    when {
        // canSwitchSource is checked first, so a device-unsupported message still gets the
        // switch-line layout when switching is possible.
        canSwitchSource -> {
            ErrorPanelContent(
                message = message,
                primary = OverlayButton("换线路", onSwitchSource, true),
                secondary = OverlayButton("重试", onRetry, false),
                footerLink = OverlayButton("反馈问题", onFeedback, false),
                essentialIsSecondary = true,
            )
        }
        // The unsupported-format case is found by exact message match; a quality handler makes
        // switching quality the primary action.
        message == "当前设备不支持该片源规格" && onFixQuality != null -> {
            ErrorPanelContent(
                message = message,
                primary = OverlayButton("切换清晰度", onFixQuality, true),
                secondary = OverlayButton("重试", onRetry, false),
                footerLink = OverlayButton("反馈问题", onFeedback, false),
                essentialIsSecondary = true,
            )
        }
        // Without a quality handler, feedback becomes the primary pill and no footer link is
        // added.
        message == "当前设备不支持该片源规格" -> {
            ErrorPanelContent(
                message = message,
                primary = OverlayButton("反馈问题", onFeedback, true),
                secondary = OverlayButton("重试", onRetry, false),
                footerLink = null,
                essentialIsSecondary = true,
            )
        }
        else -> {
            // The default case has retry as primary and feedback as the secondary pill. Like the
            // playback panel, it leaves essentialIsSecondary unset.
            ErrorPanelContent(
                message = message,
                primary = OverlayButton("重试", onRetry, true),
                secondary = OverlayButton("反馈问题", onFeedback, false),
                footerLink = null,
            )
        }
    }

/**
 * A supplied tip goes through showShort; with none, a fixed in-progress message goes through show.
 */
internal fun PlayerTipController.showLineSwitchTip(tip: String?) {
    if (tip != null) {
        showShort(tip)
    } else {
        show("切换中，请稍候…")
    }
}

/** 片源错误时与网络相关的提示种类：无、离线等待恢复、在线时换线兜底。 */
internal enum class SourceErrorNetworkCopy { None, OfflineWait, OnlineFallback }

/** 根据是否有网络侧失败及是否离线选择用户态提示。 */
internal fun sourceErrorNetworkCopy(
    hasNetworkSide: Boolean,
    isOffline: Boolean,
): SourceErrorNetworkCopy =
    when {
        // Without a network-side failure the result is None whatever the offline state.
        !hasNetworkSide -> SourceErrorNetworkCopy.None
        isOffline -> SourceErrorNetworkCopy.OfflineWait
        else -> SourceErrorNetworkCopy.OnlineFallback
    }

/** 错误面板切换到下一条可用线路；没有其它线路时提示并返回 null。 */
internal fun switchToNextLineFromErrorPanel(
    uiModel: PlayCatalogUiModel?,
    currentPlayerCode: String?,
    playerCodeToName: Map<String, String>,
    onSelectPlayer: (String, String?) -> Unit,
    onNoOtherLine: (String) -> Unit,
    triedPlayerCodes: Set<String>,
    config: EpisodeSelection?,
): String? {
    // When nextSwitchablePlayer finds nothing, onNoOtherLine receives a fixed message and
    // onSelectPlayer is never called.
    val target = uiModel?.nextSwitchablePlayer(currentPlayerCode, triedPlayerCodes, config)
    if (target == null) {
        onNoOtherLine("当前只有这一条线路")
        return null
    }
    // Line name lookup order: a non-blank name from the map, then the catalog player's non-blank
    // name, then the raw code. Example: a blank map entry falls through to the catalog.
    val targetName = playerCodeToName[target]?.takeIf(String::isNotBlank)
    if (targetName != null) {
        onSelectPlayer(target, EpisodeCopy.Error.switchedToLine(targetName))
    } else {
        val fallbackName =
            uiModel
                ?.getPlayer(target)
                ?.playerName
                ?.takeIf(String::isNotBlank)
                ?: target
        onSelectPlayer(target, EpisodeCopy.Error.switchedToLine(fallbackName))
    }
    // Returns the code that was just selected.
    return target
}

/** 构造不可播放面板，仅提供「反馈问题」按钮。 */
fun unavailableErrorPanelContent(
    message: String,
    onFeedback: () -> Unit,
): ErrorPanelContent =
    ErrorPanelContent(
        message = message,
        primary = null,
        secondary = OverlayButton("反馈问题", onFeedback, false),
        footerLink = null,
    )
