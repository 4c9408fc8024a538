/*
 * Builds the home screen: an outer page that wires the home ViewModel, event routing, splash-held
 * toasts, notice and custom popups, and a bottom layer of floating overlays, plus an inner page
 * that resolves the skin-supplied template and renders it through DynamicLayout. The outer
 * HomePage owns the effects that turn tab activity, lifecycle resume, splash completion and router
 * events into HomeAction calls, and draws the inner HomePage inside HomeChromeSplashHold. Both
 * pages obtain the ViewModel through viewModel { HomeViewModel() }, so within one
 * ViewModelStoreOwner they read the same state. Floating overlays combine a dockable VIP redeem
 * entry with a continue-watching card. Small pure helpers at the end decide visibility, padding
 * and slot gating, so those rules can be tested without composition.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.window.core.layout.WindowSizeClass
import com.yy.myuko.business.skins.ui.LocalSkinsManager
import com.yy.myuko.core.system.lifecycle.platformLifecycleOwner
import com.yy.myuko.core.ui.foundation.animate.LocalAnimatedVisibilityScope
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.layout.currentAppWindowAdaptiveInfo
import com.yy.myuko.core.ui.foundation.state.LocalSaverStateManager
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.CoverAsyncImage
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.core.ui.navigation.rememberContainerTransformToken
import com.yy.myuko.feature.dynamiclayout.DynamicLayout
import com.yy.myuko.feature.dynamiclayout.condition.ConditionContext
import com.yy.myuko.feature.dynamiclayout.condition.LocalConditionContext
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.feature.dynamiclayout.support.ComponentRegistry
import com.yy.myuko.shared.data.behavior.BehaviorTracker
import com.yy.myuko.shared.domain.download.DownloadNetworkMonitor
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem
import com.yy.myuko.shared.domain.welfare.model.AdTaskCode
import com.yy.myuko.shared.presentation.ad.rememberLoadingAdTaskCode
import com.yy.myuko.shared.presentation.app.LocalOverlayCompleted
import com.yy.myuko.shared.presentation.navigation.EpisodeCardPreview
import com.yy.myuko.shared.presentation.navigation.NavReentryDebugMode
import com.yy.myuko.shared.presentation.navigation.NavReentryTrace
import com.yy.myuko.shared.presentation.navigation.logRoutePreview
import com.yy.myuko.shared.presentation.navigation.toEpisodeCardPreview
import com.yy.myuko.shared.presentation.popup.CustomPopupSlotHost
import com.yy.myuko.shared.presentation.popup.H5PackageSyncEffect
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.closeCircle1
import com.yy.myuko.shared.presentation.res.icon.dynamic.VipRedeem1Icon
import com.yy.myuko.shared.presentation.screen.auth.LoginPagePreheater
import com.yy.myuko.shared.presentation.screen.auth.isHomeSettledForLoginPreheat
import com.yy.myuko.shared.presentation.screen.main.LocalMainTabActive
import com.yy.myuko.shared.presentation.screen.main.MainScreenWidgets
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalHomeBannerAutoScrollEnabled
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalHomeBannerCovered
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.isHomeBannerCovered
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.NoticeDialog
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.NoticeWebViewPrewarmEffect
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.rememberNoticeScrollActivity
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.shouldPrewarmNoticeWebView
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.shouldStartUpNoticeWebView
import com.yy.myuko.shared.presentation.screen.main.home.component.notice.trackNoticeScrollActivity
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.HomeScaffold
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.LocalHomeImmersiveLayout
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.LocalHomeSplashOverlayCompleted
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.homeImmersiveLayoutOf
import com.yy.myuko.shared.presentation.screen.main.home.component.vip.HomeVipFocusHandle
import com.yy.myuko.shared.presentation.screen.main.home.component.vip.VipRedeemCell
import com.yy.myuko.shared.presentation.screen.main.home.component.vip.rememberHomeVipFocusHandle
import com.yy.myuko.shared.presentation.screen.main.home.component.vip.vipFocusExit
import com.yy.myuko.shared.presentation.screen.splash.LogNoticeHeldBySplashAd
import com.yy.myuko.shared.presentation.screen.splash.rememberSplashAdStillOnScreen
import com.yy.myuko.shared.presentation.toast.ToastMessage
import com.yy.myuko.shared.presentation.widget.InButtonSpinner
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.SmallButton
import com.yy.myuko.shared.presentation.widget.bigFontMaxLines
import com.yy.myuko.shared.presentation.widget.dynamic.rememberHomeTemplateConditionContext
import com.yy.myuko.shared.presentation.widget.rememberBigFontMaxLines
import com.yy.myuko.shared.presentation.widget.rememberDeferredUntilFrames
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.yy.myuko.shared.Res
import com.yy.myuko.shared.ic_close
import com.yy.myuko.shared.play_record_continue_play
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import org.koin.mp.KoinPlatform

/**
 * Time the continue-watching countdown takes to run from full to empty: 5 s, which is
 * 5_000_000_000 ns once converted in rememberContinueWatchingCountdownProgress.
 */
private val CONTINUE_WATCHING_DISPLAY_DURATION = 5.seconds

/**
 * Width of the VIP redeem cell, used by homeContentNavPadding to reserve end padding when the dock
 * is shown.
 */
private val HomeVipRedeemCellWidth = 68.dp

/**
 * Height of the VIP redeem cell, always added to the bottom padding computed by
 * homeContentNavPadding.
 */
private val HomeVipRedeemCellHeight = 88.dp

/**
 * Horizontal distance the VIP entry slides when fully docked; HomeFloatingOverlays multiplies it
 * by the animated dock progress.
 */
private val HomeVipDockedShift = 62.dp

/**
 * Round 16 dp close target whose ring shows the remaining countdown: with progress 1 the arc is a
 * full circle, and with 0.25 it is a quarter sweep running clockwise from the top, because the arc
 * starts at -90 degrees.
 */
@Composable
private fun ContinueWatchingCloseButton(
    progress: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val brandColor = MyukoTheme.colorScheme.brandColor
    Box(
        modifier = modifier
            .size(16.dp)
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Icon(
            imageVector = AppIcons.closeCircle1,
            contentDescription = "关闭",
            modifier = Modifier.fillMaxSize(),
            tint = MyukoTheme.colorScheme.textAndIconColorDisabled,
        )

        // Progress ring drawn around the close icon
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The ring is inset by one stroke width on every side, so the arc stays inside the 16
            // dp box instead of being clipped at the edges.
            val strokeWidth = 1.dp.toPx()
            val inset = strokeWidth
            drawArc(
                color = brandColor,
                startAngle = -90f,
                sweepAngle = 360f * progress,
                useCenter = false,
                topLeft = Offset(inset, inset),
                size = Size(size.width - inset * 2, size.height - inset * 2),
                style = Stroke(width = 1.2.dp.toPx(), cap = StrokeCap.Round),
            )
        }
    }
}

/**
 * Compact button whose text is one of two fixed strings, chosen only by whether label is null; the
 * content of label is never shown.
 */
@Composable
private fun ContinueWatchingConfirmButton(
    label: String?,
    onClick: () -> Unit,
) {
    SmallButton(
        onClick = onClick,
        shape = MyukoTheme.shapes.small,
        contentPadding = PaddingValues(
            horizontal = MyukoTheme.paddings.large,
            vertical = MyukoTheme.paddings.small,
        ),
    ) {
        SingleText(
            if (label != null) "继续投屏" else "跳转播放",
            style = MyukoTheme.typography.labelMedium.copy(
                color = MyukoTheme.colorScheme.textAndIconColorAnti,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}

/**
 * Fixed sample item at 30_000 of 120_000 ms, which is a quarter of the episode watched, with a
 * blank cover so no image is requested.
 */
private val fakeContinueWatchingItem = ContinueWatchingItem(
    videoId = "1",
    videoTitle = "间谍教室",
    coverUrl = "",
    playerCode = "main",
    episodeNum = 3,
    episodeName = "第 3 集",
    positionMs = 30_000,
    durationMs = 120_000,
)

/**
 * Cover thumbnail 35 dp wide; the 35:46 aspect ratio makes it 46 dp tall, and the secondary
 * container background stays visible when no image is drawn.
 */
@Composable
private fun ContinueWatchingCover(
    item: ContinueWatchingItem,
) {
    Box(
        modifier = Modifier
            .width(35.dp)
            .aspectRatio(35f / 46f)
            .clip(MyukoTheme.shapes.small)
            .background(MyukoTheme.colorScheme.bgColorSecondaryContainer),
    ) {
        // Remote images are not loaded in the IDE preview
        if (item.coverUrl.isNotBlank() && !LocalInspectionMode.current) {
            CoverAsyncImage(
                imageUrl = item.coverUrl,
                contentDescription = item.videoTitle,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Card shown under the VIP entry that offers to resume an item, animated in and out by sliding
 * half its height while fading. The title gets up to three lines when large fonts need more than
 * one line, and the optional subtitle is shown only when it is not blank.
 */
@Composable
private fun ContinueWatchingFloatingCard(
    modifier: Modifier = Modifier,
    item: ContinueWatchingItem?,
    subtitle: String? = null,
    visible: Boolean,
    onItemClick: (ContinueWatchingItem) -> Unit,
    onClose: () -> Unit,
) {
    // True when the current font scale needs more than one line; it raises the title limit from 1
    // to 3 lines and the top padding of the resume label from 10 dp to 18 dp.
    val shouldWrapFloatingCardMaxLines = rememberBigFontMaxLines() > 1
    // Keeps the last non-null item so the exit animation still has content to show
    var retainedItem by remember {
        mutableStateOf(item)
    }
    // A null item never overwrites retainedItem, so while visible turns false the card keeps its
    // old content through the exit animation; visibility still needs retainedItem to be non-null,
    // so nothing shows before the first item arrives.
    LaunchedEffect(item) {
        if (item != null) {
            retainedItem = item
        }
    }

    AnimatedVisibility(
        visible = visible && retainedItem != null,
        modifier = modifier,
        enter = fadeIn() +
            slideInVertically(
                initialOffsetY = { fullHeight -> fullHeight / 2 }
            ),
        exit = fadeOut() +
            slideOutVertically(
                targetOffsetY = { fullHeight -> fullHeight / 2 }
            )
    ) {
        // Guards the smart cast; the visibility condition already requires a retained item.
        val floatingItem = retainedItem ?: return@AnimatedVisibility
        Card(
            shape = MyukoTheme.shapes.medium,
            colors = CardDefaults.cardColors(
                containerColor = MyukoTheme.colorScheme.bgColorSecondaryContainer,
            ).copy(
                contentColor = MyukoTheme.colorScheme.textAndIconColorPrimary,
            ),
        ) {
            // IntrinsicSize.Min lets the text column fill the cover's height; the whole row is one
            // tap target that confirms the retained item.
            Row(
                modifier = Modifier
                    .height(IntrinsicSize.Min)
                    .padding(horizontal = 16.dp)
                    .padding(top = 0.dp, bottom = 12.dp)
                    .clickable { onItemClick(floatingItem) },
            ) {
                ContinueWatchingCover(
                    item = floatingItem,
                )
                Column(
                    modifier = Modifier
                        .fillMaxHeight()
                        .weight(1f),
                ) {
                    Row {
                        Column(
                            modifier = Modifier.weight(1f),
                        ) {
                            Text(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(
                                        top = 8.dp,
                                    ),
                                style = TextStyle(
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Normal,
                                    lineHeight = 17.sp,
                                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                                ),
                                maxLines = if (shouldWrapFloatingCardMaxLines) 3 else 1,
                                overflow = TextOverflow.Ellipsis,
                                text = floatingItem.videoTitle,
                            )
                            if (!subtitle.isNullOrBlank()) {
                                Text(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 4.dp),
                                    style = TextStyle(
                                        fontSize = 10.sp,
                                        lineHeight = 14.sp,
                                        fontWeight = FontWeight.Normal,
                                        color = MyukoTheme.colorScheme.textAndIconColorSecondary,
                                    ),
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    text = subtitle,
                                )
                            }
                        }

                        Column(
                            modifier = Modifier
                                .wrapContentWidth(),
                            horizontalAlignment = Alignment.End,
                        ) {
                            // The close circle is its own clickable nested inside the clickable
                            // row and dismisses through onClose instead of opening the item.
                            Box(
                                modifier = Modifier
                                    .padding(top = 8.dp)
                                    .size(16.dp)
                                    .sizeIn(maxWidth = 16.dp, maxHeight = 16.dp)
                                    .aspectRatio(1f)
                                    .clip(
                                        CircleShape,
                                    )
                                    .background(MyukoTheme.colorScheme.bgColorSecondaryContainer)
                                    .clickable(onClick = onClose),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(
                                    painter = painterResource(Res.drawable.ic_close),
                                    contentDescription = null,
                                    tint = MyukoTheme.colorScheme.textAndIconColorSecondary,
                                    modifier = Modifier.size(8.dp),
                                )
                            }
                            Text(
                                modifier = Modifier.padding(top = if (shouldWrapFloatingCardMaxLines) 18.dp else 10.dp),
                                style = TextStyle(
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = MyukoTheme.colorScheme.textAndIconColorPrimary,
                                ),
                                maxLines = 1,
                                textAlign = TextAlign.Center,
                                text = stringResource(Res.string.play_record_continue_play),
                            )
                        }
                    }
                }
            }
        }
    }
}

// Visible content of the continue-watching floating card: close button with
// countdown, optional cover, title, progress bar and confirm button.
@Composable
private fun ContinueWatchingFloatingCardVisibleContent(
    itemState: MutableState<ContinueWatchingItem?>,
    source: String,
    autoDismiss: Boolean,
    hideCover: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (ContinueWatchingItem) -> Unit,
    scope: AnimatedVisibilityScope
) {
    // With no item nothing is composed, so the countdown below never starts for an empty state.
    val item = itemState.value ?: return
    // The countdown runs only when autoDismiss is set and continueWatchingAutoDismisses(source) is
    // true; when it finishes it calls onDismiss, the same callback as the close button.
    val countdownProgress = rememberContinueWatchingCountdownProgress(
        item,
        autoDismiss && continueWatchingAutoDismisses(source),
        onDismiss
    )

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .widthIn(max = 343.dp)
                .fillMaxWidth(),
            shape = MyukoTheme.shapes.mediumSmall,
            colors = CardDefaults.cardColors(
                containerColor = MyukoTheme.colorScheme.bgColorPage,
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = MyukoTheme.paddings.medium
            ),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        horizontal = MyukoTheme.paddings.large,
                        vertical = MyukoTheme.paddings.medium
                    ),
                horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ContinueWatchingCloseButton(
                    countdownProgress,
                    onDismiss
                )
                // With the cover the row holds close button, cover, text column and confirm
                // button; without it, the progress bar and confirm button share a row under the
                // title, so the bar gets the space the cover would take.
                if (!hideCover) {
                    ContinueWatchingCover(item)
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium)
                    ) {
                        ContinueWatchingTitleLine(
                            continueWatchingCardLabel(source),
                            continueWatchingCardVideoTitle(item.videoTitle)
                        )
                        ContinueWatchingProgressBar(item.playProgress)
                    }
                    ContinueWatchingConfirmButton(
                        source,
                        { onConfirm(item) }
                    )
                } else {
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium)
                    ) {
                        ContinueWatchingTitleLine(
                            continueWatchingCardLabel(source),
                            continueWatchingCardVideoTitle(item.videoTitle)
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large)
                        ) {
                            Box(
                                modifier = Modifier.weight(1f),
                                contentAlignment = Alignment.TopStart
                            ) {
                                ContinueWatchingProgressBar(item.playProgress)
                            }
                            ContinueWatchingConfirmButton(
                                source,
                                { onConfirm(item) }
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Forwards the item to onClick unchanged.
 */
private fun continueWatchingFloatingCardItemClick(
    onClick: (ContinueWatchingItem) -> Unit,
    item: ContinueWatchingItem,
) {
    onClick(item)
}

/**
 * Forwards the item to onClick unchanged.
 */
private fun continueWatchingFloatingCardNestedItemClick(
    onClick: (ContinueWatchingItem) -> Unit,
    item: ContinueWatchingItem,
) {
    onClick(item)
}

// Thin track with a filled portion; progress is clamped to 0..1.
@Composable
private fun ContinueWatchingProgressBar(progress: Float) {
    // The track is half of the extraSmall padding thick; the filled part takes that fraction of
    // the width, so 0.25 fills a quarter and 1.3 fills all of it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(MyukoTheme.paddings.extraSmall / 2)
            .clip(MyukoTheme.shapes.full)
            .background(MyukoTheme.colorScheme.componentBorder),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .height(MyukoTheme.paddings.extraSmall / 2)
                .background(MyukoTheme.colorScheme.brandColor),
        )
    }
}

/**
 * Label and title on one line: the label keeps its full width and is clipped rather than wrapped,
 * while the title takes the remaining width with a middle ellipsis, so both its start and end stay
 * readable; the test tags let UI tests find each part.
 */
@Composable
fun ContinueWatchingTitleLine(
    label: String,
    title: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            style = MyukoTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            maxLines = 1,
            overflow = TextOverflow.Clip,
            softWrap = false,
            modifier = Modifier.testTag("continue_watching_label"),
        )
        Text(
            text = title,
            style = MyukoTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium),
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
            maxLines = 1,
            overflow = TextOverflow.MiddleEllipsis,
            modifier = Modifier
                .weight(1f)
                .testTag("continue_watching_title"),
        )
    }
}

/** 悬浮层：VIP 领取入口与继续观看卡片；停靠时 VIP 入口平移并变淡。 */
@Composable
fun HomeFloatingOverlays(
    modifier: Modifier = Modifier,
    hideVipRedeem: Boolean,
    vipRedeemFocused: Boolean,
    vipFocusHandle: HomeVipFocusHandle? = null,
    continueWatchingItem: ContinueWatchingItem?,
    continueWatchingId: String? = null,
    showContinueWatching: Boolean,
    vipDocked: Boolean = false,
    onVipClick: () -> Unit,
    vipRedeemLoading: Boolean = false,
    onVipClose: () -> Unit,
    onContinueWatchingConfirm: (ContinueWatchingItem) -> Unit,
    onContinueWatchingDismiss: () -> Unit,
) {
    // 与继续观看同屏时按字体缩放决定是否隐藏 VIP。
    val vipRedeemHiddenByContinue = homeVipHiddenForContinueWatching(
        LocalDensity.current.fontScale,
        showContinueWatching && continueWatchingItem != null,
    )

    // Items are end-aligned, so the VIP entry sits at the end above the full-width
    // continue-watching card.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
        horizontalAlignment = Alignment.End,
    ) {
        // Animates between 0 (expanded) and 1 (docked) so slide and fade change together.
        val vipDockProgress by animateFloatAsState(
            targetValue = if (vipDocked) 1f else 0f,
            label = "vipDock",
        )
        Box(
            modifier = Modifier.graphicsLayer {
                // Docking moves the entry outward by up to 62 dp; at progress 0.5 it is shifted 31
                // dp with alpha 1 - 0.5 × 0.4 = 0.8.
                translationX = HomeVipDockedShift.toPx() * vipDockProgress
                // 完全停靠时透明度降到 0.6。
                alpha = 1f - vipDockProgress * (1f - 0.6f)
            },
        ) {
            // The cell reports events and actions; only VipRewardIconClicked while no ad is
            // loading reaches onVipClick, and only CloseVipRedeem reaches onVipClose, so other
            // events are ignored here. It is hidden when closed or when pushed aside by the
            // continue card.
            VipRedeemCell(
                icon = {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        VipRedeem1Icon(null, null)
                        if (vipRedeemLoading) {
                            InButtonSpinner(
                                MyukoTheme.colorScheme.brandColor,
                                size = 20.dp,
                            )
                        }
                    }
                },
                onClick = { event ->
                    if (event is HomeUiEvent.VipRewardIconClicked && !vipRedeemLoading) onVipClick()
                },
                onClose = { action ->
                    if (action is HomeAction.CloseVipRedeem) onVipClose()
                },
                hidden = hideVipRedeem || vipRedeemHiddenByContinue,
                visible = vipRedeemFocused,
                handle = vipFocusHandle,
            )
        }
        // continueWatchingId is shown as the card's subtitle; tapping the card confirms and the
        // close circle dismisses.
        ContinueWatchingFloatingCard(
            modifier = Modifier.fillMaxWidth(),
            item = continueWatchingItem,
            subtitle = continueWatchingId,
            visible = showContinueWatching,
            onItemClick = onContinueWatchingConfirm,
            onClose = onContinueWatchingDismiss,
        )
    }
}

/**
 * Outer home entry point: it owns the ViewModel effects and overlays and draws the template page
 * inside it. Navigation callbacks default to no-ops except toEpisodePlay; when
 * toContinueWatchingPlay is null, resuming falls back to toEpisodePlay.
 */
@Composable
fun MainScreenWidgets.HomePage(
    bottomPadding: Dp = 0.dp,
    bottomContentPadding: Dp = 0.dp,
    toAllFilms: (String) -> Unit = {},
    toCalendar: () -> Unit = {},
    onSearchClick: () -> Unit = {},
    toSubscription: () -> Unit = {},
    toSearch: () -> Unit = {},
    toHistory: () -> Unit = {},
    toCacheList: () -> Unit = {},
    toMemberCenter: () -> Unit = {},
    toEpisodePlay: (videoId: String, episodeNum: Int?, playerCode: String?, preview: EpisodeCardPreview?) -> Unit,
    toContinueWatchingPlay: ((ContinueWatchingItem, fromCastCurrent: Boolean) -> Unit)? = null,
) {
    // Process-wide re-entry trace; each mark records a named point in how home is composed and
    // drawn.
    val reentryTrace = NavReentryTrace.process
    // Marked once, on the first composition only.
    remember { reentryTrace.mark("home_compose_start") }

    val homeReentryMarks = remember { HomeReentryMarks() }
    // SideEffect runs after every committed composition, so reset happens each time this page
    // recomposes.
    SideEffect(homeReentryMarks::reset)

    // Waits for one frame after first composition, so home_next_frame marks the first frame after
    // home started composing.
    LaunchedEffect(Unit) {
        withFrameNanos {}
        reentryTrace.mark("home_next_frame")
    }

    // Content is deferred only when the debug mode asks for it and the enter transition has not
    // yet reached Visible; otherwise it composes at once.
    val navigationIsEntering =
        if (NavReentryDebugMode.current == NavReentryDebugMode.DeferHomeContent) {
            isNavigationEntering()
        } else {
            false
        }
    val chromeHeldForSplash = LocalHomeChromeHeldForSplash.current

    // Within one ViewModelStoreOwner this returns the same instance as the inner HomePage's
    // viewModel call, so both pages share state and actions.
    val viewModel = viewModel { HomeViewModel() }
    val state by viewModel.state.collectAsStateWithLifecycle()
    val containerTransformToken = rememberContainerTransformToken("home-banner")
    // Held in updated-state holders, so the event collector started once below reads the current
    // token and navigator on every event.
    val bannerEntryToken by rememberUpdatedState(containerTransformToken)
    // A navigator is looked up only when a container-transform token exists.
    val navigatorForContainerExit = if (containerTransformToken != null) LocalNavigator.current else null
    val bannerNavigator by rememberUpdatedState(navigatorForContainerExit)

    val toaster = LocalToaster.current

    // Resolved once from the Koin root scope; get throws if no BehaviorTracker is defined, unlike
    // the getOrNull lookup below.
    val behaviorTracker = remember {
        KoinPlatform.getKoin().scopeRegistry.rootScope.get<BehaviorTracker>(null, null)
    }

    val splashOverlayCompleted = LocalOverlayCompleted.current
    // Messages raised while the splash overlay is still up are held here and shown once it completes.
    val splashHeldMessages = remember { SplashHeldMessageBuffer() }

    val heldTipNetworkMonitor = remember {
        // May be null when no monitor is registered; the held-message drain then treats the device
        // as online.
        KoinPlatform.getKoin().scopeRegistry.rootScope.getOrNull<DownloadNetworkMonitor>(null, null)
    }

    val latestSplashOverlayCompleted by rememberUpdatedState(splashOverlayCompleted)

    // Collects side effects for as long as this ViewModel is in composition; the collector reads
    // the splash flag through a lambda, so it sees the current value rather than the one at
    // launch.
    LaunchedEffect(viewModel) {
        viewModel.sideEffects.collect(
            HomePageSideEffectCollector(
                splashHeldMessageBuffer = splashHeldMessages,
                toaster = toaster,
                isSplashOverlayCompleted = { latestSplashOverlayCompleted },
            ),
        )
    }

    val homeTabActiveForHeldTips by rememberUpdatedState(LocalMainTabActive.current)

    // Runs again whenever the flag changes, but drains only once it is true, passing whether the
    // network is online.
    LaunchedEffect(splashOverlayCompleted) {
        if (splashOverlayCompleted) {
            val online = heldTipNetworkMonitor?.isOnline?.value ?: true
            val heldMessages = splashHeldMessages.drain(online)
            // Held messages are dropped when the home tab is not active.
            if (homeTabActiveForHeldTips) {
                heldMessages.forEach { message ->
                    toaster.show(ToastMessage.map(message, site = "HomePage"))
                }
            }
        }
    }

    // True only when the state allows the card, the main tab is active and the splash overlay has
    // completed; the third argument fills the parameter named isLandscape.
    val continueWatchingCardVisible =
        isContinueWatchingCardVisible(state, LocalMainTabActive.current, splashOverlayCompleted)

    // Login page preheating starts once, when the first screen has settled and the splash overlay
    // is done; the effect restarts only if this signal changes.
    val loginPreheatSignal = isHomeSettledForLoginPreheat(state.isFirstScreenSettled, splashOverlayCompleted)
    LaunchedEffect(loginPreheatSignal) {
        if (loginPreheatSignal) {
            LoginPagePreheater.process.onHomeFirstScreenSettled()
        }
    }

    val eventRouter = remember { EventRouter() }
    // Reports tab activity to the ViewModel through ReportHomeScreenActive and returns the same
    // flag for the effects below.
    val tabActive = reportHomeScreenActiveByTab { active -> viewModel.invoke(HomeAction.ChangeScreenActive(active)) }
    // Only a page that was hidden at least once reports a reshow.
    val hiddenOnce = remember { BooleanArray(1) }
    // Hidden then shown marks home_reshow and, one frame later, home_next_frame with reshow=true;
    // the first activation after composition marks nothing because hiddenOnce is still false.
    LaunchedEffect(tabActive) {
        if (!tabActive) {
            hiddenOnce[0] = true
        } else if (hiddenOnce[0]) {
            reentryTrace.mark("home_reshow")
            withFrameNanos {}
            reentryTrace.mark("home_next_frame", "reshow=true")
        }
    }
    // When the outer page leaves composition, popups the ViewModel has scheduled are cleared.
    DisposableEffect(key1 = Unit) {
        onDispose { viewModel.clearScheduledHomePopups() }
    }
    // On each ON_RESUME the ViewModel rechecks which popups are presented.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.reconcilePresentedPopups()
    }
    // Sends SplashOverlayCompleted each time the flag becomes true, never when it turns false.
    LaunchedEffect(splashOverlayCompleted) {
        if (splashOverlayCompleted) {
            viewModel.invoke(HomeAction.SplashOverlayCompleted)
        }
    }
    // Started once; each router event is handled with the callbacks captured at launch, while the
    // banner navigator and token come through their updated-state holders.
    LaunchedEffect(Unit) {
        eventRouter.collectAll().collect { event ->
            handleHomeEvent(
                event = event,
                viewModel = viewModel,
                toAllFilms = toAllFilms,
                toCalendar = toCalendar,
                toHistory = toHistory,
                toCacheList = toCacheList,
                toSubscription = toSubscription,
                toSearch = toSearch,
                behaviorTracker = behaviorTracker,
                toEpisodePlay = toEpisodePlay,
                toaster = toaster,
                toMemberCenter = toMemberCenter,
                state = state,
                bannerNavigator = bannerNavigator,
                bannerEntryToken = bannerEntryToken,
            )
        }
    }
    // Home actions emitted by template components go straight to the ViewModel.
    LaunchedEffect(eventRouter) {
        eventRouter.collectHomeActions { action -> viewModel.invoke(action) }
    }

    val stateManager = LocalSaverStateManager.current
    // Dock state is kept by the saver state manager under a fixed id, so it survives recreation; a
    // new manager yields a new lookup.
    val vipDock = remember(stateManager) {
        stateManager.getOrCreate(
            saver = HomeVipDockState.Saver,
            id = "home_vip_dock",
            initializer = { HomeVipDockState() },
        )
    }
    val vipFocusHandle = rememberHomeVipFocusHandle()
    // Whenever the tab becomes active the VIP entry is expanded, so it never comes back docked
    // after a tab switch.
    LaunchedEffect(vipDock, tabActive) {
        if (tabActive) {
            vipDock.expand()
        }
    }

    val noticeScrollActivity = rememberNoticeScrollActivity()
    // Nested scroll from the content feeds the dock's connection, which is how scrolling can dock
    // the VIP entry; the same modifier chain also records scroll activity used by notices and the
    // dock.
    val fullSizeModifier = Modifier
        .fillMaxSize()
        .trackNoticeScrollActivity(noticeScrollActivity)
        .nestedScroll(vipDock.connection)

    val firstDrawMarked = remember { BooleanArray(1) }
    val frameModifier: Modifier = fullSizeModifier.drawWithContent {
        // The lambda runs on every draw pass; only the first one is marked, tagged with whether
        // content composition was deferred.
        if (!firstDrawMarked[0]) {
            firstDrawMarked[0] = true
            reentryTrace.mark("home_first_draw", if (navigationIsEntering) "deferred=true" else "deferred=false")
        }
        drawContent()
    }

    Box(
        modifier = frameModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // During a deferred enter only a trace mark is emitted (gated by take(4)) and the template
        // page is not composed; the overlays below still follow their own gate.
        if (navigationIsEntering) {
            if (homeReentryMarks.take(4)) {
                reentryTrace.mark("home_content_deferred")
            }
        } else {
            // The second lambda marks home_chrome_held_enter from a SideEffect whenever
            // HomeChromeSplashHold composes it.
            HomeChromeSplashHold(
                chromeHeldForSplash,
                {
                    SideEffect { reentryTrace.mark("home_chrome_held_enter") }
                },
            ) {
                // In this branch navigationIsEntering is false, so the inner page records
                // deferred=false.
                HomePage(
                    contentInset = bottomContentPadding,
                    router = eventRouter,
                    isSplashOverlayCompleted = splashOverlayCompleted,
                    isContentDeferred = navigationIsEntering,
                    reentryTrace = reentryTrace,
                    vipDockState = vipDock,
                    vipFocusHandle = vipFocusHandle,
                )
            }
        }

        // Floating overlays are composed only after the first two frames.
        val overlaysReady by rememberDeferredUntilFrames(2, Unit)
        if (overlaysReady) {
            // Docking is allowed only when the window height reaches the 480 breakpoint.
            val vipDockable = currentAppWindowAdaptiveInfo().windowSizeClass.isHomeVipDockable()
            // The spinner over the VIP icon shows while the loading ad task is the one that grants
            // VIP.
            val vipAdLoading = rememberLoadingAdTaskCode() == AdTaskCode.WatchAdGetVip
            // Once docking is allowed, the dock expands when scrolling settles, taking into
            // account whether a press is active.
            LaunchedEffect(vipDock, vipDockable) {
                if (vipDockable) {
                    vipDock.expandWhenSettled(noticeScrollActivity.pressed)
                }
            }
            // Trace sections wrap the overlays only when the backend reports tracing enabled, so
            // begin and end stay paired.
            val traceBackend = homeTraceBackend
            val traceEnabled = traceBackend.enabled()
            if (traceEnabled) {
                traceBackend.begin("Home:FloatingOverlays")
            }
            // The cast resume device name doubles as the card subtitle and as the card's id; the
            // dock flag is passed only where docking is allowed.
            HomeFloatingOverlays(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .padding(MyukoTheme.paddings.huge)
                    .windowInsetsPadding(MyukoWindowInsets.forNavigationBar().only(WindowInsetsSides.Horizontal))
                    .padding(bottom = bottomPadding),
                state.vipClosed,
                state.vipRedeemAvailable && !state.vipRedeemSlotWithheld,
                vipFocusHandle,
                state.continueWatchingItem,
                state.castResumeDeviceName,
                continueWatchingCardVisible,
                vipDockable && vipDock.docked,
                {
                    // A tap on a docked entry only undocks it; a second tap on the expanded entry
                    // asks for the VIP reward.
                    if (vipDockable && vipDock.docked) {
                        vipDock.expand()
                    } else {
                        viewModel.invoke(HomeAction.WatchVipReward)
                    }
                },
                vipAdLoading,
                { viewModel.invoke(HomeAction.CloseVipRedeem) },
                { item ->
                    val fromCurrent = state.castResumeDeviceName != null
                    if (fromCurrent) viewModel.invoke(HomeAction.ConfirmCastResume)
                    else viewModel.invoke(HomeAction.DismissContinueWatching)
                    val preview = item.toEpisodeCardPreview()
                    logRoutePreview(route = "continue", videoId = item.videoId, title = preview.title)
                    val continuePlay = toContinueWatchingPlay
                    if (continuePlay != null) {
                        continuePlay(item, fromCurrent)
                    } else {
                        toEpisodePlay(item.videoId, item.episodeNum, item.playerCode, preview)
                    }
                },
                { viewModel.invoke(HomeAction.DismissContinueWatching) },
            )
            if (traceEnabled) {
                traceBackend.end()
            }
        }
    }

    // WebView warm-up is driven by popup notices or by a custom popup whose kind uses a WebView;
    // prewarming waits for the first screen to settle, while start-up does not.
    val customPopupUsesWebView = state.customPopup?.kind?.usesWebView == true
    val prewarmNoticeWebView =
        shouldPrewarmNoticeWebView(state.isFirstScreenSettled, state.popupNotices) ||
            (state.isFirstScreenSettled && customPopupUsesWebView)
    val startUpNoticeWebView = shouldStartUpNoticeWebView(state.popupNotices) || customPopupUsesWebView
    NoticeWebViewPrewarmEffect(prewarmNoticeWebView, startUpNoticeWebView)

    H5PackageSyncEffect(state.isFirstScreenSettled)

    EpisodeEntryPrewarmEffect(state.isFirstScreenSettled)

    val splashAdStillOnScreen by rememberSplashAdStillOnScreen()

    // The slot is open only when the splash overlay is done, no splash ad is still on screen, and
    // the tab is active; for example an active tab with a lingering splash ad keeps it closed.
    val noticeSlotOpen = isNoticeSlotOpen(splashOverlayCompleted, splashAdStillOnScreen, tabActive)

    // Logs the case where everything else would show the notice but a splash ad still holds it
    // back.
    LogNoticeHeldBySplashAd(
        state.canPresentNoticeDialog && tabActive && splashOverlayCompleted && splashAdStillOnScreen,
    )
    // The dialog reports presented, completed and closed back to the ViewModel, which updates
    // canPresentNoticeDialog.
    NoticeDialog(
        state.canPresentNoticeDialog && noticeSlotOpen,
        state.popupNotices,
        noticeScrollActivity,
        { viewModel.invoke(HomeAction.NoticePresented) },
        { viewModel.invoke(HomeAction.NoticePresentationCompleted) },
        { viewModel.invoke(HomeAction.CloseNotice) },
    )

    // A custom popup uses the same slot gate as notices, so neither appears over a splash ad or on
    // an inactive tab; a failed popup is reported as broken.
    val popupSlotCandidate = state.customPopup?.takeIf {
        state.canPresentCustomPopup && noticeSlotOpen
    }
    popupSlotCandidate?.let {
        CustomPopupSlotHost(
            popupSlotCandidate,
            { viewModel.invoke(HomeAction.CustomPopupShown) },
            { success -> viewModel.invoke(HomeAction.CustomPopupFinished(broken = !success)) },
        )
    }
}

/**
 * 首页根 Composable。
 */
@Composable
fun HomePage(
    contentInset: Dp,
    router: EventRouter,
    isSplashOverlayCompleted: Boolean,
    isContentDeferred: Boolean,
    reentryTrace: NavReentryTrace = NavReentryTrace.Disabled,
    vipDockState: HomeVipDockState = remember { HomeVipDockState() },
    vipFocusHandle: HomeVipFocusHandle = remember { HomeVipFocusHandle() },
) {
    // Inner page that resolves the skin template and renders it. Dock state and focus handle
    // default to remembered instances when the caller passes none; the outer page passes its saved
    // dock state.
    val marks = remember { HomeReentryMarks() }
    SideEffect {
        if (marks.take(1)) {
            reentryTrace.mark("home_composed")
        }
    }
    val viewModel = viewModel { HomeViewModel() }
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Also reports tab activity to the ViewModel, alongside the outer page's report.
    reportHomeScreenActiveByTab { active -> viewModel.invoke(HomeAction.ChangeScreenActive(active)) }
    // 前后台切换：ON_START / ON_STOP 同步给 ViewModel
    DisposableEffect(Unit) {
        val lifecycle = platformLifecycleOwner.lifecycle
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> viewModel.invoke(HomeAction.ChangeAppForeground(true))
                    Lifecycle.Event.ON_STOP -> viewModel.invoke(HomeAction.ChangeAppForeground(false))
                    else -> Unit
                }
            }
        // Lifecycle replays events up to its current state to a newly added observer, so an
        // already started app sends ChangeAppForeground(true) right away.
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
    // Asks the ViewModel to resume the VIP redeem quota through VipRedeemQuotaResumeEffect.
    VipRedeemQuotaResumeEffect(
        onResume = { viewModel.invoke(HomeAction.ResumeVipRedeemQuota) },
    )

    // The dock and focus handle come from the caller, or are remembered here, outside the scaffold
    // content, so the same instances are kept across recompositions of the template subtree.

    Box(
        modifier =
            Modifier.drawWithContent {
                // Content is drawn before the mark, so home_first_draw follows the first real
                // draw; the extra tags record whether content was deferred and whether the splash
                // still holds it.
                drawContent()
                if (marks.take(2)) {
                    reentryTrace.mark("home_first_draw", "deferred=$isContentDeferred held=${!isSplashOverlayCompleted}")
                }
            },
    ) {
        // While chrome is held, the splash content resolves the template off the main thread ahead
        // of the real layout.
        HomeChromeSplashHold(
            splashContent = {
                remember { reentryTrace.mark("home_chrome_splash_hold") }
                HomeTemplatePreResolveEffect()
            },
        ) {
            remember { reentryTrace.mark("home_layout_compose_start") }
            val skinsManager = LocalSkinsManager.current
            val remoteTemplate by skinsManager.homeTemplate.collectAsStateWithLifecycle()
            // Resolution reruns only when the skin's remote template changes.
            val templateNode =
                remember(remoteTemplate) {
                    HomeTemplateResolver.process.resolve(remoteTemplate)
                }
            // 解析结果为内置节点时记为 builtin，否则为 server
            remember(templateNode) {
                reentryTrace.mark(
                    "home_layout_template",
                    "source=${if (templateNode === homeScreenComponentNode) "builtin" else "server"}",
                )
            }
            // Style is null until loaded, meaning the template keeps its own banner style;
            // auto-scroll stays off until its setting loads.
            val bannerStyle by produceState<HomeBannerStyle?>(null) {
                value = loadHomeBannerStyle()
            }
            val bannerAutoScrollEnabled by produceState(false) {
                value = loadHomeBannerAutoScrollEnabled()
            }
            val homeParams by skinsManager.homeTemplateParams.collectAsStateWithLifecycle()
            // Rebuilt through the cache only when the skin's parameters change.
            val templateParams = remember(homeParams) { HomeTemplateParamsCache.refresh(homeParams) }
            // 演示开关的 Banner 样式优先于皮肤包样式（null 表示不覆盖）
            val demoStyleOverride by HomeBannerStyleDemoSwitch.override.collectAsState()

            // With no demo override and no loaded style, withBannerStyle receives null.
            val dsl =
                remember(templateNode, bannerStyle, demoStyleOverride) {
                    templateNode.withBannerStyle(demoStyleOverride ?: bannerStyle)
                }

            // True only when the window is shorter than the 480 breakpoint, the VIP entry is not
            // closed and redeem is available and not withheld, so content leaves room at the end
            // for the VIP cell.
            val reservesEndViewport =
                shouldReserveEndForVipRedeem(
                    currentAppWindowAdaptiveInfo().windowSizeClass.homeVipReservesEndViewport(),
                    state.vipClosed,
                    state.vipRedeemAvailable && !state.vipRedeemSlotWithheld,
                )
            val huge = MyukoTheme.paddings.huge

            val runtimeCtx = rememberHomeTemplateConditionContext()
            // Immersive layout is derived from the final DSL and the runtime condition context,
            // and recomputed when either changes.
            val immersiveLayout =
                remember(dsl, runtimeCtx) {
                    homeImmersiveLayoutOf(dsl, context = runtimeCtx)
                }

            // Template components read these locals; the banner counts as covered when
            // isHomeBannerCovered says so from splash, notice and custom popup flags.
            CompositionLocalProvider(
                LocalHomeImmersiveLayout provides immersiveLayout,
                LocalHomeSplashOverlayCompleted provides isSplashOverlayCompleted,
                LocalHomeBannerAutoScrollEnabled provides bannerAutoScrollEnabled,
                LocalHomeVipDockState provides vipDockState,
                LocalHomeTemplateParams provides templateParams,
                LocalHomeBannerCovered provides
                    isHomeBannerCovered(isSplashOverlayCompleted, state.showNoticeDialog, state.showCustomPopup),
            ) {
                val traceBackend = homeTraceBackend
                val traceEnabled = traceBackend.enabled()
                if (traceEnabled) {
                    traceBackend.begin("Home:Template")
                }
                // Focus leaving the template can move to the VIP entry through this handle.
                val modifier = Modifier.vipFocusExit(vipFocusHandle)
                // One BindsValue is kept for the page's lifetime and refilled from the current
                // state on every recomposition before layout reads it.
                val bindsValue = remember { BindsValue() }
                homeTemplateBindings(
                    value = bindsValue,
                    state = state,
                    contentInset = contentInset,
                    vipHorizontalPadding = huge,
                    reservesEndViewport = reservesEndViewport,
                )
                HomeTemplateLayout(
                    dsl,
                    runtimeCtx,
                    router,
                    bindsValue,
                    modifier,
                )
                if (traceEnabled) {
                    traceBackend.end()
                }
            }
        }
    }
}

/**
 * Renders a component tree through DynamicLayout, with the condition context (possibly null)
 * provided to all descendants and the home registry used unless another is passed.
 */
@Composable
fun HomeTemplateLayout(component: ComponentNode, context: ConditionContext?, eventRouter: EventRouter, bindsValue: BindsValue, modifier: Modifier = Modifier, registry: ComponentRegistry = homePageComponentRegistry) {
    CompositionLocalProvider(LocalConditionContext provides context) {
        DynamicLayout(
            component,
            modifier,
            registry,
            bindsValue,
            router = eventRouter,
        )
    }
}
/**
 * Resolves the current template on Dispatchers.Default so the heavy work is off the main thread; a
 * null template does nothing, the result is not kept here, and it runs once per skins manager.
 */
@Composable
private fun HomeTemplatePreResolveEffect() {
    val manager = LocalSkinsManager.current
    LaunchedEffect(manager) {
        val templateJson = manager.homeTemplate.value ?: return@LaunchedEffect
        withContext(Dispatchers.Default) {
            HomeTemplateResolver.process.resolve(templateJson)
        }
    }
}
/**
 * Reports activity changes: becoming active calls true at once, and the dispose of that effect
 * calls false, both when homeActive turns false and when the page leaves composition while active;
 * an inactive start reports nothing.
 */
@Composable
fun ReportHomeScreenActive(homeActive: Boolean, onActiveChanged: (Boolean) -> Unit) {
    val latestOnActiveChanged by rememberUpdatedState(onActiveChanged)
    DisposableEffect(homeActive) {
        if (homeActive) {
            latestOnActiveChanged(true)
            onDispose {
                latestOnActiveChanged(false)
            }
        } else {
            onDispose {
            }
        }
    }
}
/**
 * Padding that clears the navigation bar and VIP cell: with navHeight 56 dp, dockPadding 16 dp and
 * the dock shown, end is 68 + 16 = 84 dp and bottom is 56 + 88 + 16 = 160 dp.
 */
internal fun homeContentNavPadding(navHeight: Dp, dockPadding: Dp, showsVipDock: Boolean): PaddingValues =
    PaddingValues(
        end = if (showsVipDock) HomeVipRedeemCellWidth + dockPadding else 0.dp,
        bottom = navHeight + HomeVipRedeemCellHeight + dockPadding,
    )
/**
 * True only when the parameter named isLandscape is true and the font scale needs more than one
 * line; HomeFloatingOverlays passes whether a continue card with an item is shown.
 */
internal fun homeVipHiddenForContinueWatching(fontScale: Float, isLandscape: Boolean): Boolean =
    isLandscape && bigFontMaxLines(fontScale) > 1
/**
 * True for windows shorter than the 480 height breakpoint; isHomeVipDockable is exactly its
 * negation.
 */
internal fun WindowSizeClass.homeVipReservesEndViewport(): Boolean =
    !isHeightAtLeastBreakpoint(480)
/**
 * All three flags must hold; any false input hides the card.
 */
internal fun isContinueWatchingCardVisible(
    state: HomeState,
    enableContinueWatching: Boolean,
    isLandscape: Boolean,
): Boolean = state.canPresentContinueWatching && enableContinueWatching && isLandscape

/**
 * Docking and end-viewport reservation never apply together, since one is the negation of the
 * other.
 */
fun WindowSizeClass.isHomeVipDockable(): Boolean = !homeVipReservesEndViewport()

/** Home 是否正处于进入动画中：目标状态为可见，而当前状态尚未可见。 */
@Composable
private fun isNavigationEntering(): Boolean {
    // Reads the transition of the nearest animated visibility scope; returns false once it has
    // settled on Visible.
    val transition = LocalAnimatedVisibilityScope.current.transition
    return transition.targetState == EnterExitState.Visible &&
        transition.currentState != EnterExitState.Visible
}

/**
 * Returns a fraction that falls from 1 to 0 over CONTINUE_WATCHING_DISPLAY_DURATION and calls
 * onFinished when it hits 0; the latest onFinished is used even if the caller changes it
 * mid-countdown.
 */
@Composable
fun rememberContinueWatchingCountdownProgress(
    itemKey: Any,
    running: Boolean,
    onFinished: () -> Unit,
): Float {
    val currentOnFinished by rememberUpdatedState(onFinished)
    // Keyed by item, so a new item starts a fresh value at 1 while the old item's countdown is
    // cancelled.
    val progress = remember(itemKey) { mutableFloatStateOf(1f) }

    LaunchedEffect(itemKey, running) {
        // When not running, progress keeps its last value; setting running again restarts from 1.
        if (!running) return@LaunchedEffect
        progress.floatValue = 1f
        val durationNanos = CONTINUE_WATCHING_DISPLAY_DURATION.inWholeNanoseconds
        // Timing uses frame timestamps, so the countdown advances only when frames are produced
        // and the first frame is the zero point.
        val startFrameNanos = withFrameNanos { frameNanos -> frameNanos }
        // 时长不为正时无需倒计时，直接结束
        if (0L >= durationNanos) {
            currentOnFinished()
            return@LaunchedEffect
        }
        while (true) {
            val frameNanos = withFrameNanos { frameNanos -> frameNanos }
            val elapsedNanos = frameNanos - startFrameNanos
            // Example: 2 s elapsed gives 1 - 2/5 = 0.6; values past the duration clamp to 0 before
            // the finish check.
            progress.floatValue = (1.0 - elapsedNanos.toDouble() / durationNanos.toDouble())
                .toFloat()
                .coerceIn(0f, 1f)
            // The finish check runs after the last progress write, so the ring shows empty on the
            // frame onFinished is called.
            if (elapsedNanos >= durationNanos) {
                currentOnFinished()
                return@LaunchedEffect
            }
        }
    }

    return progress.floatValue
}

// ── 首页活跃跟踪 ──────────────────────────
/**
 * 按当前 tab 是否选中向 [ReportHomeScreenActive] 汇报首页活跃状态，并返回该选中状态。
 */
@Composable
internal fun reportHomeScreenActiveByTab(onActiveChanged: (Boolean) -> Unit): Boolean =
    LocalMainTabActive.current.also { mainTabActive ->
        ReportHomeScreenActive(
            homeActive = mainTabActive,
            onActiveChanged = onActiveChanged,
        )
    }

/**
 * True only for a null slot id; any string, blank or not, turns auto-dismiss off.
 */
fun continueWatchingAutoDismisses(slotId: String?): Boolean = slotId == null

/**
 * All three conditions must line up: requested, not blocked, and a slot exists.
 */
fun isNoticeSlotOpen(
    slotRequested: Boolean,
    slotBlocked: Boolean,
    hasNoticeSlot: Boolean,
): Boolean = slotRequested && !slotBlocked && hasNoticeSlot
/**
 * True only when the entry is shown, not dismissed and an end slot exists.
 */
fun shouldReserveEndForVipRedeem(
    redeemShown: Boolean,
    redeemDismissed: Boolean,
    hasEndSlot: Boolean,
): Boolean = redeemShown && !redeemDismissed && hasEndSlot
