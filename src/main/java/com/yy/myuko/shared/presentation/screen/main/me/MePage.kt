/*
 * Builds the "me" tab screen in Jetpack Compose. MePage creates a MeViewModel, turns its one-shot
 * MeSideEffect values into calls on the navigation lambdas, refreshes it on every resume and
 * passes its state down to MePageContent. MePageContent draws one scrolling column: nav bar icons,
 * profile row, membership banner, a toolbox card and a records tabs card. On widths of 600dp and
 * up, the records card gets a minimum height so it reaches the page bottom. ToolboxLayout places
 * toolbox items in a single row, or in a two-column grid when the row won't fit.
 */
package com.yy.myuko.shared.presentation.screen.main.me

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.business.skins.ui.LocalSkinsConfig
import com.yy.myuko.business.skins.ui.isSkinsApplicable
import com.yy.myuko.business.skins.ui.skinsBackground
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.layout.currentAppWindowAdaptiveInfo
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.avatarImageSlotKey
import com.yy.myuko.feature.qrscan.isQrScanSupported
import com.yy.myuko.feature.textbubble.TextBubbleTextCenterLine
import com.yy.myuko.shared.domain.favorite.model.FavoriteItem
import com.yy.myuko.shared.domain.membership.model.CurrentMembership
import com.yy.myuko.shared.domain.membership.model.isMember
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.domain.user.model.UserTitle
import com.yy.myuko.shared.domain.user.model.nonMemberTitlesForDisplay
import com.yy.myuko.shared.presentation.membership.component.MemberBadge
import com.yy.myuko.shared.presentation.membership.component.MembershipGuideBanner
import com.yy.myuko.shared.presentation.membership.component.rememberCurrentMembership
import com.yy.myuko.shared.presentation.navigation.EpisodeCardPreview
import com.yy.myuko.shared.presentation.navigation.logRoutePreview
import com.yy.myuko.shared.presentation.navigation.toEpisodeCardPreview
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.ArrowRightSmall
import com.yy.myuko.shared.presentation.res.icon.BindEmail
import com.yy.myuko.shared.presentation.res.icon.CardHolder
import com.yy.myuko.shared.presentation.res.icon.Dark
import com.yy.myuko.shared.presentation.res.icon.DownloadList
import com.yy.myuko.shared.presentation.res.icon.Edit
import com.yy.myuko.shared.presentation.res.icon.Feedback2
import com.yy.myuko.shared.presentation.res.icon.Gift
import com.yy.myuko.shared.presentation.res.icon.message
import com.yy.myuko.shared.presentation.res.icon.ScanQr
import com.yy.myuko.shared.presentation.res.icon.Settings
import com.yy.myuko.shared.presentation.screen.main.MainScreenWidgets
import com.yy.myuko.shared.presentation.widget.ContentWithUnreadCountBadge
import com.yy.myuko.shared.presentation.widget.SingleText
import com.yy.myuko.shared.presentation.widget.UserAvatar
import com.yy.myuko.shared.presentation.widget.UserTitleBadges

/**
 * Used twice in ToolboxLayout: as the smallest gap allowed between items when testing whether one
 * row fits, and as the gap between the two grid columns.
 */
internal val TOOLBOX_MIN_GAP = 8.dp

/**
 * Drawn only when no skin applies. It stacks two full-size vertical gradients, and the second one
 * paints over the first.
 */
@Composable
private fun MeBackground() {
    // 未启用皮肤时的默认背景：品牌色渐变叠加页面底色。
    Box(modifier = Modifier.fillMaxSize()) {
        // Above 10% of the height this layer is brand colour at 46% alpha. By 28% it has blended
        // into the page colour, and gradient clamping keeps that colour below.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.10f to MyukoTheme.colorScheme.brandColor.copy(alpha = 0.46f),
                    0.28f to MyukoTheme.colorScheme.bgColorPage,
                ),
            ),
        )
        // This layer is transparent down to 10%, so the brand tint shows through. From 28% down it
        // is solid secondary page colour, which hides the first layer for the lower 72% of the
        // screen.
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0.10f to Color.Transparent,
                    0.28f to MyukoTheme.colorScheme.bgColorSecondaryPage,
                ),
            ),
        )
    }
}

/**
 * Wires the view model to the navigation callbacks. Only feedback and record taps go through the
 * view model; the other entries call the caller's lambdas directly.
 */
@Composable
fun MainScreenWidgets.MePage(
    toSetting: (phone: String, email: String) -> Unit = { _, _ -> },
    toFeedback: () -> Unit = {},
    toFavoriteList: () -> Unit = {},
    toHistory: () -> Unit = {},
    toProfileEdit: () -> Unit = {},
    toCacheList: () -> Unit = {},
    toMemberCenter: () -> Unit = {},
    toSkinStore: () -> Unit = {},
    toCardRedeem: () -> Unit = {},
    toMsgCenter: () -> Unit = {},
    toBindEmail: () -> Unit = {},
    toLogin: () -> Unit = {},
    toScan: () -> Unit = {},
    toDarkMode: () -> Unit = {},
    toEpisodePlay: (videoId: String, episodeNum: Int?, playerCode: String?, preview: EpisodeCardPreview?) -> Unit = { _, _, _, _ -> },
    toHistoryEpisodePlay: ((PlayHistory) -> Unit)? = null,
    bottomPadding: Dp = 0.dp,
) {
    // The window container size is in pixels; it is converted to dp so it can be compared with
    // theme paddings and passed to the shape seed.
    val screenDensity = LocalDensity.current
    val containerSizePx = LocalWindowInfo.current.containerSize
    val containerW = with(screenDensity) { containerSizePx.width.toDp() }
    val containerH = with(screenDensity) { containerSizePx.height.toDp() }

    // Twice the huge padding plus bottomPadding.
    val contentOffset = MyukoTheme.paddings.huge * 2 + bottomPadding

    // The third argument, huge*2 + large*2, is the same horizontal inset MePageContent subtracts
    // to get recordsCardWidth. The last argument is a value stored earlier under the same
    // containerW/containerH pair by the onRecordsGridShape callback below.
    val recordsShape = meRecordsSeedShape(
        containerW,
        containerH,
        MyukoTheme.paddings.huge * 2 + MyukoTheme.paddings.large * 2,
        MyukoTheme.paddings.medium,
        MyukoTheme.paddings.large,
        contentOffset,
        currentAppWindowAdaptiveInfo().windowSizeClass.isWidthAtLeastBreakpoint(600),
        MeRecordsGridShapeMemo.get(containerW, containerH),
    )

    // The viewModel initializer runs only when no MeViewModel exists yet for this owner, so only
    // the shape computed on that first composition reaches the view model. Later shapes travel
    // through the shape parameter of MePageContent.
    val viewModel: MeViewModel = viewModel { MeViewModel(shape = recordsShape) }
    val state by viewModel.stateCollectAsStateWithLifecycle()

    // Keyed on Unit, so it runs once each time MePage enters composition, not on recomposition.
    LaunchedEffect(Unit) { viewModel.onPageEnter() }

    // Collects side effects for as long as MePage stays composed. It restarts only if a different
    // view model instance is returned.
    LaunchedEffect(viewModel) {
        viewModel.sideEffects.collect { effect ->
            when (effect) {
                is MeSideEffect.ToFeedback -> toFeedback()
                is MeSideEffect.ToEpisodePlay ->
                    toEpisodePlay(effect.videoId, effect.episodeNum, effect.playerCode, effect.preview)
                is MeSideEffect.ToHistoryEpisodePlay -> {
                    // If the caller supplied a history handler it takes over; otherwise the player
                    // is opened straight from the history entry's fields.
                    val onHistoryPlay = toHistoryEpisodePlay
                    if (onHistoryPlay != null) {
                        onHistoryPlay(effect.history)
                    } else {
                        openHistoryFallback(effect.history, toEpisodePlay)
                    }
                }
            }
        }
    }

    // Runs on every ON_RESUME, for example after returning from a pushed screen. If the lifecycle
    // is already resumed when the effect starts, it can fire on first display as well as
    // onPageEnter.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        viewModel.refreshOnResume()
    }

    // toSetting reads the current phone and email from state when clicked. onRecordsGridShape
    // first stores the measured grid shape under the current container size, so the next MePage
    // with that size seeds with it, then forwards it to the view model.
    MePageContent(
        state = state,
        toSetting = { toSetting(state.userPhone, state.userEmail) },
        toFeedback = viewModel::onFeedbackClick,
        toFavoriteList = toFavoriteList,
        toHistory = toHistory,
        toProfileEdit = toProfileEdit,
        toCacheList = toCacheList,
        toMemberCenter = toMemberCenter,
        toSkinStore = toSkinStore,
        toCardRedeem = toCardRedeem,
        toMsgCenter = toMsgCenter,
        showBindEmailDialog = { viewModel.showBindEmailDialog() },
        toBindEmail = toBindEmail,
        toLogin = toLogin,
        toScan = toScan,
        toDarkMode = toDarkMode,
        bottomPadding = bottomPadding,
        toEpisodePlay = toEpisodePlay,
        onHistoryClick = viewModel::onHistoryClick,
        onFavoriteClick = viewModel::onFavoriteClick,
        onRetryFavorites = viewModel::retryFavorites,
        onRetryHistory = viewModel::retryHistory,
        onRecordsGridShape = { w, h ->
            MeRecordsGridShapeMemo.put(containerW, containerH, w, h)
            viewModel.onRecordsGridShape(w, h)
        },
        shape = recordsShape,
    )
}

/**
 * Stateless apart from two measured positions and the scroll state. showScanEntry,
 * skinStoreEntryShown and mineItemsEntryShown default to the switch and state flags but can be
 * passed in explicitly.
 */
@Composable
fun MePageContent(
    state: MeUiState,
    toSetting: () -> Unit,
    toFeedback: () -> Unit,
    toFavoriteList: () -> Unit,
    toHistory: () -> Unit,
    toProfileEdit: () -> Unit,
    toCacheList: () -> Unit,
    toMemberCenter: () -> Unit,
    toSkinStore: () -> Unit,
    toCardRedeem: () -> Unit,
    toMsgCenter: () -> Unit,
    showBindEmailDialog: () -> Unit,
    toBindEmail: () -> Unit = {},
    toLogin: () -> Unit = {},
    toScan: () -> Unit = {},
    showScanEntry: Boolean = ScanEntrySwitch.enabled && isQrScanSupported(),
    toDarkMode: () -> Unit = {},
    bottomPadding: Dp = 0.dp,
    scrollState: ScrollState = rememberScrollState(),
    toEpisodePlay: (videoId: String, episodeNum: Int?, playerCode: String?, preview: EpisodeCardPreview?) -> Unit,
    onHistoryClick: ((PlayHistory) -> Unit)? = null,
    onFavoriteClick: ((FavoriteItem) -> Unit)? = null,
    onRetryFavorites: () -> Unit = {},
    onRetryHistory: () -> Unit = {},
    onRecordsTabChange: (Int) -> Unit = {},
    onRecordsGridShape: (Int, Int) -> Unit = { _, _ -> },
    shape: MeRecordsGridShape? = null,
    skinStoreEntryShown: Boolean = state.skinStoreEntryShown,
    mineItemsEntryShown: Boolean = state.mineItemsEntryShown,
) {
    val isTopSkinsApplicable = isSkinsApplicable(LocalSkinsConfig.current)
    // Breakpoints are in dp: 840 for expanded, 600 for medium.
    val isExpandedWidth = currentAppWindowAdaptiveInfo().windowSizeClass.isWidthAtLeastBreakpoint(840)
    val isMediumWidth = currentAppWindowAdaptiveInfo().windowSizeClass.isWidthAtLeastBreakpoint(600)
    val localDensity = LocalDensity.current
    // Starts at 0f; the min-height rule below treats 0 as "not measured yet".
    var recordsCardTopPx by remember { mutableFloatStateOf(0f) }
    // Starts at -1f as the "not measured" marker. Both positions are written during layout, so the
    // min height can only appear on a later composition.
    var scrollTopFromMeCardPx by remember { mutableFloatStateOf(-1f) }
    val currentMembership = rememberCurrentMembership()

    // Stores the bottom edge of the whole page box in root coordinates (top y + height). This is
    // the page bottom that the records card should reach.
    Box(
        modifier = Modifier.fillMaxSize()
            .onGloballyPositioned { coords ->
                recordsCardTopPx = coords.positionInRoot().y + coords.size.height
            }
            .skinsBackground(MyukoTheme.colorScheme.bgColorPage, ContentScale.Crop) {
                // Uses the first background and falls back to home.background when it is null.
                me?.background ?: home.background
            },
    ) {
        if (!isTopSkinsApplicable) {
            MeBackground()
        }

        // The status bar inset is applied inside the scrolling column, so the nav bar scrolls away
        // together with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(MyukoWindowInsets.statusBars)
                .testTag("me-content-scroll")
                .verticalScroll(scrollState),
        ) {
            MeNavBar(
                showBindEmail = state.showBindEmailBtn,
                unreadMessageCount = state.unreadMessageCount,
                onMsgCenter = toMsgCenter,
                onBindEmailClick = toBindEmail,
                showScan = showScanEntry,
                onScanClick = toScan,
                onDarkModeClick = toDarkMode,
            )

            // The bottom padding adds bottomPadding to huge so the last card can scroll clear of
            // anything overlaid at the bottom, such as a tab bar. lastSectionMinHeight subtracts
            // the same sum.
            Column(
                modifier = Modifier
                    .padding(horizontal = MyukoTheme.paddings.huge)
                    .padding(bottom = MyukoTheme.paddings.huge + bottomPadding),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            ) {
                UserProfileSection(
                    loggedIn = state.isLoggedIn,
                    userId = state.userId,
                    userName = state.userName,
                    userAvatar = state.userAvatar,
                    userTitles = state.userTitles,
                    membership = currentMembership,
                    onProfileEdit = toProfileEdit,
                    onLogin = toLogin,
                    showBindEmail = state.showBindEmailBtn,
                    onShowBindEmailDialog = showBindEmailDialog,
                )
                MembershipGuideBanner(currentMembership, toMemberCenter, Modifier.testTag("me-vip-card"))
                val benefitTitle = meBenefitStoreEntryTitle(skinStoreEntryShown, mineItemsEntryShown)
                // onGift is null exactly when benefitTitle is null, so the first toolbox entry
                // appears only when one of the two store flags is on.
                ToolboxCard(
                    title = benefitTitle,
                    onGift = if (benefitTitle != null) toSkinStore else null,
                    onDownloadList = toCacheList,
                    onCardHolder = toCardRedeem,
                    onFeedback = toFeedback,
                    onSettings = toSetting,
                    isExpandedWidth = isExpandedWidth,
                )

                // 记录卡片在中等及以上宽度时需撑满到页面底部的最小高度
                val lastSectionMinHeight: Dp? =
                    if (isMediumWidth && scrollTopFromMeCardPx >= 0f && recordsCardTopPx > 0f) {
                        // Page bottom minus the last section's top, less the bottom padding (huge
                        // + bottomPadding) of the enclosing Column. This makes the records card end
                        // exactly at the page bottom.
                        with(localDensity) { (recordsCardTopPx - scrollTopFromMeCardPx).toDp() } -
                            MyukoTheme.paddings.huge - bottomPadding
                    } else {
                        null
                    }

                // Adding scrollState.value cancels the current scroll, so the stored value is
                // where the section's top would be with the page scrolled to the top. Example: at
                // y=400px while scrolled 1000px, the stored value is 1400px. With a page bottom of
                // 2000px and density 2, that leaves 300dp before huge and bottomPadding are
                // subtracted.
                Box(
                    modifier = Modifier
                        .testTag("me-content-last-section")
                        .onGloballyPositioned { coords ->
                            scrollTopFromMeCardPx = coords.positionInRoot().y + scrollState.value
                        },
                ) {
                    // When no click handler is given, history and favourite taps open the player
                    // directly from the entry, just as MePage does for ToHistoryEpisodePlay.
                    val historyClick: (PlayHistory) -> Unit = { history ->
                        if (onHistoryClick != null) {
                            onHistoryClick(history)
                        } else {
                            openHistoryFallback(history, toEpisodePlay)
                        }
                    }
                    val favoriteClick: (FavoriteItem) -> Unit = { item ->
                        if (onFavoriteClick != null) {
                            onFavoriteClick(item)
                        } else {
                            openFavoriteFallback(item, toEpisodePlay)
                        }
                    }
                    // This is the window width, not the card's measured width. Subtracting the
                    // outer huge padding on both sides and large twice gives the card width handed
                    // to MeRecordsTabsCard.
                    val screenWidth = with(localDensity) { LocalWindowInfo.current.containerSize.width.toDp() }
                    val recordsCardWidth =
                        screenWidth - MyukoTheme.paddings.huge * 2 - MyukoTheme.paddings.large * 2

                    MeRecordsTabsCard(
                        state.isLoggedIn,
                        state.recentHistories,
                        state.historyLoad,
                        state.historyTotal,
                        state.recentFavorites,
                        state.favoritesLoad,
                        state.favoritesTotal,
                        onRetryHistory,
                        onRetryFavorites,
                        toHistory,
                        toFavoriteList,
                        historyClick,
                        favoriteClick,
                        toLogin,
                        onRecordsTabChange,
                        lastSectionMinHeight,
                        onRecordsGridShape,
                        shape,
                        recordsCardWidth,
                    )
                }
            }
        }
    }
}

@Composable
private fun ToolboxCard(
    title: String?,
    onGift: (() -> Unit)?,
    onDownloadList: () -> Unit,
    onCardHolder: () -> Unit,
    onFeedback: () -> Unit,
    onSettings: () -> Unit,
    isExpandedWidth: Boolean,
) {
    // The card's own padding comes before ToolboxLayout measures, so the row-or-grid decision uses
    // the width left inside that padding.
    ToolboxLayout(
        modifier = Modifier
            .fillMaxWidth()
            .background(MyukoTheme.colorScheme.bgColorContainer, MyukoTheme.shapes.mediumSmall)
            .padding(horizontal = MyukoTheme.paddings.giant, vertical = MyukoTheme.paddings.huge),
        rowGap = MyukoTheme.paddings.huge,
    ) {
        // Both values are checked, so a title without a handler (or the reverse) hides the gift
        // entry rather than showing a dead item.
        if (title != null && onGift != null) {
            ToolboxItem(AppIcons.Gift, title, onGift, isExpandedWidth)
        }
        ToolboxItem(AppIcons.DownloadList, "缓存列表", onDownloadList, isExpandedWidth)
        ToolboxItem(AppIcons.CardHolder, "卡密兑换", onCardHolder, isExpandedWidth)
        ToolboxItem(AppIcons.Feedback2, "帮助反馈", onFeedback, isExpandedWidth)
        ToolboxItem(AppIcons.Settings, "设置中心", onSettings, isExpandedWidth)
    }
}

@Composable
private fun ToolboxItem(
    icon: ImageVector, label: String, onClick: () -> Unit,
    isExpandedWidth: Boolean,
) {
    // Only a focus ring is shown as indication, with no press ripple. Passing null for
    // interactionSource lets clickable create its own when needed.
    Column(
        modifier = Modifier.clickable(interactionSource = null, indication = LocalFocusRingOnlyIndication.current) { onClick() },
        verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.mediumLarge),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(22.dp), tint = MyukoTheme.colorScheme.textAndIconColorPrimary)
        // Text does not wrap; in the grid case it is capped at the column width and ellipsised
        // there.
        SingleText(
            text = label, color = MyukoTheme.colorScheme.textAndIconColorSecondary, letterSpacing = 0.22.sp,
            textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, softWrap = false, style = MyukoTheme.typography.labelMedium,
        )
    }
}

/**
 * 工具箱布局：宽度足够时所有项单行排列，剩余空间平分为项间距；
 * 单行放不下（含 TOOLBOX_MIN_GAP 最小间距）时改为两列网格，列内居中，行间距为 rowGap。
 */
@Composable
private fun ToolboxLayout(
    modifier: Modifier = Modifier,
    rowGap: Dp,
    content: @Composable () -> Unit,
) {
    // Every item is first measured for its max intrinsic width to pick a mode, and only then
    // measured for real with minimum sizes dropped to 0.
    Layout(content = content, modifier = modifier) { measurables, constraints ->
        val minGapPx = TOOLBOX_MIN_GAP.roundToPx()
        val itemConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val intrinsicWidths = measurables.map { it.maxIntrinsicWidth(constraints.maxHeight) }
        // One row is kept only if the widths plus (n-1) minimum gaps fit. Example: five 60px items
        // with an 8dp (16px) gap need 300+64=364px; with maxWidth 340 the grid is used. With an
        // unbounded width the row is always used.
        if (constraints.hasBoundedWidth &&
            intrinsicWidths.sum() + (measurables.size - 1).coerceAtLeast(0) * minGapPx > constraints.maxWidth
        ) {
            // Two equal columns share the width minus one gap: (340-16)/2 = 162px. The coerce
            // keeps this from going negative when maxWidth is under one gap.
            val columnWidth = ((constraints.maxWidth - minGapPx) / 2).coerceAtLeast(0)
            val gridPlaceables = measurables.map { it.measure(itemConstraints.copy(maxWidth = columnWidth)) }
            // Items fill rows of two in order, so an odd count leaves the last item alone in the
            // left column.
            val rows = gridPlaceables.chunked(2)
            val rowHeights = rows.map { row -> row.maxOf { it.height } }
            val rowGapPx = rowGap.roundToPx()
            // Row heights plus (rows-1) gaps, clamped to the incoming constraints. An empty list
            // gives a negative sum here, which the clamp raises to minHeight.
            val gridHeight = (rowHeights.sum() + (rows.size - 1) * rowGapPx)
                .coerceIn(constraints.minHeight, constraints.maxHeight)
            // The grid always takes the full maxWidth.
            return@Layout layout(constraints.maxWidth, gridHeight) {
                var y = 0
                // Each item is centred in its column. Example: a 60px item in column 1 sits at
                // 162+16 + (162-60)/2 = 229px. Each row advances y by its tallest item plus the
                // row gap.
                rows.forEachIndexed { rowIndex, row ->
                    row.forEachIndexed { columnIndex, placeable ->
                        placeable.placeRelative(
                            columnIndex * (columnWidth + minGapPx) + (columnWidth - placeable.width) / 2,
                            y,
                        )
                    }
                    y += rowHeights[rowIndex] + rowGapPx
                }
            }
        }
        // Single-row mode: each item is measured at its natural width.
        val placeables = measurables.map { it.measure(itemConstraints) }
        val width = if (constraints.hasBoundedWidth) constraints.maxWidth else placeables.sumOf { it.width }
        // The row is as tall as its tallest item, or 0 when empty, then clamped to the
        // constraints.
        val height = (placeables.maxOfOrNull { it.height } ?: 0)
            .coerceIn(constraints.minHeight, constraints.maxHeight)
        // All spare width is split evenly between items, with none at the ends, so the first item
        // touches the left edge and the last the right. Example: width 400 and items totalling 300
        // give 100/4 = 25px gaps. A single item gets gap 0 and sits at the left.
        val freeSpace = (width - placeables.sumOf { it.width }).coerceAtLeast(0)
        val gap = if (placeables.size > 1) freeSpace / (placeables.size - 1) else 0
        layout(width, height) {
            var x = 0
            placeables.forEach { placeable ->
                placeable.placeRelative(x, 0)
                x += placeable.width + gap
            }
        }
    }
}

/**
 * The whole row starts login when logged out. When logged in, only the edit icon and the
 * bind-email line respond to taps.
 */
@Composable
private fun UserProfileSection(
    loggedIn: Boolean,
    userId: String,
    userName: String,
    userAvatar: String,
    userTitles: List<UserTitle>,
    membership: CurrentMembership?,
    onProfileEdit: () -> Unit,
    onLogin: () -> Unit,
    showBindEmail: Boolean,
    onShowBindEmailDialog: () -> Unit,
) {
    // 未登录固定"未登录"；登录则优先用户名，为空时用"用户" + userId 末 6 位。
    val displayName = when {
        !loggedIn -> "未登录"
        userName.isNotEmpty() -> userName
        // takeLast keeps the whole id when it has six or fewer characters. Example: "1234567890"
        // keeps "567890".
        userId.isNotEmpty() -> "用户${userId.takeLast(6)}"
        else -> "用户"
    }
    // 会员身份由 MemberBadge 展示，头衔列表只保留非会员头衔。
    val nonMemberTitles = remember(userTitles) { nonMemberTitlesForDisplay(userTitles) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = 0.dp,
                top = MyukoTheme.paddings.large,
                end = 0.dp,
                bottom = MyukoTheme.paddings.medium,
            ),
    ) {
        // 未登录时整行可点，进入登录。
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = null,
                    indication = LocalFocusRingOnlyIndication.current,
                    enabled = !loggedIn,
                ) { onLogin() },
            horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.large),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar is 60 in size. Its slot key comes from userId, so it changes when the
            // user changes.
            UserAvatar(
                userAvatar,
                60,
                avatarImageSlotKey(userId),
                false,
                Modifier.testTag("me-avatar"),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
            ) {
                // Name, member badge, title badges and edit icon wrap onto new lines when they
                // don't fit. Within each line they share one vertical alignment position.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.medium),
                    verticalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                    itemVerticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight with fill=false lets a long name shrink and ellipsise to leave room
                    // for the badges, without stretching a short name.
                    SingleText(
                        text = displayName,
                        modifier = Modifier.weight(1f, fill = false).alignBy { it.measuredHeight / 2 },
                        style = MyukoTheme.typography.titleMedium,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The badge needs both an Active membership and a level for which isMember()
                    // holds; any other membership value, or null, shows no badge.
                    if (membership is CurrentMembership.Active && membership.level.isMember()) {
                        MemberBadge(membership.level, Modifier.alignBy { it.measuredHeight / 2 })
                    }
                    // The title badges align by the TextBubbleTextCenterLine alignment line. The
                    // other items align by their half height, so all items line up on one shared
                    // line.
                    UserTitleBadges(nonMemberTitles, Modifier.alignBy(TextBubbleTextCenterLine), true)
                    // 仅登录态显示编辑资料入口。
                    if (loggedIn) {
                        Icon(
                            imageVector = AppIcons.Edit,
                            contentDescription = "修改资料",
                            modifier = Modifier
                                .alignBy { it.measuredHeight / 2 }
                                .size(14.dp)
                                .clickable(interactionSource = null, indication = LocalFocusRingOnlyIndication.current) { onProfileEdit() },
                            tint = MyukoTheme.colorScheme.textAndIconColorPrimary,
                        )
                    }
                }
                // Same flag as the nav bar's bind-email icon, but this line opens the dialog
                // through the view model, not the bind-email route.
                if (showBindEmail) {
                    Row(
                        modifier = Modifier.clickable(interactionSource = null, indication = LocalFocusRingOnlyIndication.current) { onShowBindEmailDialog() },
                        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.extraSmall),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        SingleText("未绑定邮箱，去绑定", color = MyukoTheme.colorScheme.textAndIconColorSecondary, style = MyukoTheme.typography.bodySmall)
                        Icon(AppIcons.ArrowRightSmall, contentDescription = null, modifier = Modifier.size(16.dp), tint = MyukoTheme.colorScheme.textAndIconColorSecondary)
                    }
                }
            }
        }
    }
}

/**
 * 工具箱第一个入口的标题。
 * - 皮肤商城开启 → "权益商城"
 * - 否则"我的道具"入口开启 → "我的道具"
 * - 二者均关 → null（隐藏本项）
 */
internal fun meBenefitStoreEntryTitle(
    skinStoreEntryShown: Boolean,
    mineItemsEntryShown: Boolean,
): String? = when {
    // The skin-store flag wins when both flags are on.
    skinStoreEntryShown -> "权益商城"
    mineItemsEntryShown -> "我的道具"
    else -> null
}

/**
 * 段级加载状态 → 状态文案。
 * - Loading → "加载中…"
 * - Failed  → "加载失败，点击重试"
 * - Loaded / Idle → null（不显示）
 */
internal fun meSectionStatusText(load: MeSectionLoad): String? = when (load) {
    // This when has no else branch, so a new MeSectionLoad value fails to compile until it gets a
    // text here.
    MeSectionLoad.Loading -> "加载中…"
    MeSectionLoad.Failed -> "加载失败，点击重试"
    MeSectionLoad.Loaded, MeSectionLoad.Idle -> null
}

/**
 * 未由外部处理点击时，按条目信息直接打开播放页。
 */
private fun openFavoriteFallback(item: FavoriteItem, onEpisodePlay: (String, Int?, String?, EpisodeCardPreview?) -> Unit) {
    // Logs the route with the target id and preview title, then navigates using the item's last
    // watched episode and player code. Either may be null.
    val preview = item.toEpisodeCardPreview()
    logRoutePreview("favorite_fallback", item.targetId, preview.title)
    onEpisodePlay(item.targetId, item.watchEpisodeNum, item.watchPlayerCode, preview)
}

/**
 * Same as the favourite fallback, but it reads the video id, episode number and player code stored
 * on the history entry.
 */
private fun openHistoryFallback(history: PlayHistory, onEpisodePlay: (String, Int?, String?, EpisodeCardPreview?) -> Unit) {
    val preview = history.toEpisodeCardPreview()
    logRoutePreview("history_fallback", history.videoId, preview.title)
    onEpisodePlay(history.videoId, history.episodeNum, history.playerCode, preview)
}

@Composable
private fun MeNavBar(
    showBindEmail: Boolean,
    unreadMessageCount: Int,
    onMsgCenter: () -> Unit,
    onBindEmailClick: () -> Unit,
    showScan: Boolean,
    onScanClick: () -> Unit,
    onDarkModeClick: () -> Unit,
) {
    // 右侧图标依次为：绑定邮箱（可选）、消息、扫一扫（可选）、深色模式。
    val iconTint = MyukoTheme.colorScheme.textAndIconColorPrimary
    // spacedBy with Alignment.End packs the icons to the right edge with equal gaps, however many
    // are shown.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = MyukoTheme.paddings.huge, vertical = MyukoTheme.paddings.extraLarge),
        horizontalArrangement = Arrangement.spacedBy(MyukoTheme.paddings.giant, Alignment.End),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showBindEmail) {
            Icon(AppIcons.BindEmail, contentDescription = "邮箱绑定", modifier = Modifier.size(20.dp).clickable(interactionSource = null, indication = LocalFocusRingOnlyIndication.current) { onBindEmailClick() }, tint = iconTint)
        }
        // The click is set on the badge wrapper, not on the icon, so the badge area is tappable
        // too.
        ContentWithUnreadCountBadge(
            unreadMessageCount,
            Modifier.testTag("me-nav-msg").clickable(interactionSource = null, indication = LocalFocusRingOnlyIndication.current) { onMsgCenter() },
            MyukoTheme.paddings.extraLarge,
        ) {
            Icon(AppIcons.message, contentDescription = "消息", modifier = Modifier.size(20.dp), tint = MyukoTheme.colorScheme.textAndIconColorPrimary)
        }
        if (showScan) {
            Icon(AppIcons.ScanQr, "扫一扫", modifier = Modifier.size(20.dp).testTag("me-nav-scan").clickable(interactionSource = null, indication = LocalFocusRingOnlyIndication.current) { onScanClick() }, tint = iconTint)
        }
        Icon(AppIcons.Dark, "深色模式", modifier = Modifier.size(20.dp).clickable(interactionSource = null, indication = LocalFocusRingOnlyIndication.current) { onDarkModeClick() }, tint = iconTint)
    }
}

/** 「我的」页的一次性导航效果。 */
sealed interface MeSideEffect {
    /**
     * Emitted via the view model; MePage turns it into toFeedback().
     */
    data object ToFeedback : MeSideEffect

    /**
     * Carries the same four values as the toEpisodePlay callback. MePage forwards them unchanged.
     */
    data class ToEpisodePlay(
        val videoId: String,
        val episodeNum: Int?,
        val playerCode: String?,
        val preview: EpisodeCardPreview?,
    ) : MeSideEffect

    /**
     * MePage hands this to toHistoryEpisodePlay when given, otherwise to the history fallback.
     */
    data class ToHistoryEpisodePlay(val history: PlayHistory) : MeSideEffect
}
