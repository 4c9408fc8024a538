/*
 * Lays out the main tab shell: it puts the navigation bar at the start side on wide windows and at
 * the bottom otherwise, and shows one tab page at a time with a short fade. The bar is measured
 * first, and its size reaches the content as padding. Some tabs can stay composed while hidden.
 * Back presses go through a two-step exit whose state MainViewModel holds. In keyboard mode, a
 * back press from the content first moves focus to the selected nav item through a shared
 * FocusRequester. An applicable skin hides the bar's border and lets content run under the bottom
 * bar. Tab switches, compose starts and first draws are logged to NavReentryTrace.
 */
package com.yy.myuko.shared.presentation.screen.main

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.business.skins.ui.LocalSkinsConfig
import com.yy.myuko.business.skins.ui.SkinsAwareNavigationIcon
import com.yy.myuko.business.skins.ui.isSkinsApplicable
import com.yy.myuko.business.skins.ui.rememberTransparentBottomPx
import com.yy.myuko.business.skins.ui.skinsBackground
import com.yy.myuko.business.skins.ui.skinsRotatedBackground
import com.yy.myuko.core.ui.foundation.extension.copy
import com.yy.myuko.core.ui.foundation.focus.LocalFocusRingOnlyIndication
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.layout.currentAppWindowAdaptiveInfo
import com.yy.myuko.core.ui.foundation.state.LocalSaverStateManager
import com.yy.myuko.core.ui.foundation.state.rememberSaverStateManager
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.domain.playhistory.model.ContinueWatchingItem
import com.yy.myuko.shared.domain.playhistory.model.PlayHistory
import com.yy.myuko.shared.presentation.navigation.EpisodeCardPreview
import com.yy.myuko.shared.presentation.navigation.MainRouter
import com.yy.myuko.shared.presentation.navigation.NavReentryTrace
import com.yy.myuko.shared.presentation.navigation.consumePointerInputWhen
import com.yy.myuko.shared.presentation.res.icon.AppIcons
import com.yy.myuko.shared.presentation.res.icon.dynamic.main.Home
import com.yy.myuko.shared.presentation.res.icon.Me
import com.yy.myuko.shared.presentation.res.icon.dynamic.main.NewFilm
import com.yy.myuko.shared.presentation.res.icon.dynamic.main.Task
import com.yy.myuko.shared.presentation.screen.calendar.CalendarScreen
import com.yy.myuko.shared.presentation.screen.main.home.HomePage
import com.yy.myuko.shared.presentation.screen.main.home.LocalHomeChromeHeldForSplash
import com.yy.myuko.shared.presentation.screen.main.home.LocalHomeTabReselectEvents
import com.yy.myuko.shared.presentation.screen.main.me.MePage
import com.yy.myuko.shared.presentation.screen.welfare.WelfareScreen
import com.yy.myuko.shared.presentation.screen.welfare.WelfareTabExchangeSheet
import kotlinx.coroutines.delay

// 切换后仍保持组合的页签
private val KeptAliveMainPages = setOf(
    MainPage.Home,
    MainPage.Task,
)

/**
 * Space above the bottom bar's items. The Row adds it before its own bottom padding, so it counts
 * toward the Row's height inside the 96dp cap.
 */
private val BottomNavigationTopPadding = 10.dp

// 导航图标外框与图标本体尺寸；图标与文字的重叠量、图标上移量，以及墨迹底边的默认留白。
private val NavigationIconOuterSize = 34.dp
private val NavigationIconLeafSize = 21.dp
private val NavigationIconTextOverlap = 6.dp
private val NavigationIconLift = 3.dp
/**
 * Used in two places: as the fallback ink bottom when no measurement is taken, and as the amount
 * alignIconInkBottom subtracts. An icon whose ink bottom equals this inset is therefore shifted
 * only by NavigationIconLift.
 */
private val NavigationIconInkBottomInset = 6.5.dp

/**
 * 导航栏与内容区的自适应布局：宽屏时导航栏位于起始侧，否则位于底部。
 * 导航栏占用的空间以 PaddingValues 传给内容。
 */
@Composable
private fun AdaptiveNavigationLayout(
    modifier: Modifier = Modifier,
    navigationOnStart: Boolean,
    navigationBar: @Composable () -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    // Density is read here because the measure block below turns pixel sizes into Dp for the
    // padding it passes to the content.
    val density = LocalDensity.current
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // The bar is subcomposed and measured before the content, so its size is known when the
    // content is composed. The content is never shrunk: it gets the full constraints and only
    // receives the bar's size as padding.
    SubcomposeLayout(modifier) { constraints ->
        val navigationPlaceables = subcompose("navigationBar") { navigationBar() }.map { measurable ->
            if (navigationOnStart) {
                // A side bar may be narrower than a tight parent, because minWidth is relaxed to
                // 0, and it is capped at a third of the width. Example: with a maxWidth of 1200px
                // the bar can be at most 400px wide.
                measurable.measure(constraints.copy(minWidth = 0, maxWidth = constraints.maxWidth / 3))
            } else {
                // A bottom bar is capped at a third of the available height, and its minHeight is
                // relaxed in the same way as the side bar's minWidth.
                measurable.measure(constraints.copy(minHeight = 0, maxHeight = constraints.maxHeight / 3))
            }
        }
        // If the navigationBar slot emits nothing, maxOfOrNull gives null and the size falls back
        // to 0, so the content gets zero padding.
        val navigationWidth = navigationPlaceables.maxOfOrNull { it.width } ?: 0
        val navigationHeight = navigationPlaceables.maxOfOrNull { it.height } ?: 0
        val navigationSize = if (navigationOnStart) {
            with(density) { navigationWidth.toDp() }
        } else {
            with(density) { navigationHeight.toDp() }
        }
        // Only the side the bar occupies gets padding. For a side bar that is start, which already
        // follows the layout direction; for a bottom bar it is the bottom. Every other side stays at 0.
        val navigationPadding = PaddingValues(
            start = if (navigationOnStart) navigationSize else 0.dp,
            end = 0.dp,
            bottom = if (navigationOnStart) 0.dp else navigationSize,
        )
        // The content lambda runs with the padding just computed. It is measured with the full
        // incoming constraints, so it fills the whole area under the bar.
        val contentPlaceables = subcompose("content") { content(navigationPadding) }.map {
            it.measure(constraints)
        }
        // The content is placed first and the bar second, so the bar is drawn above the content
        // and receives pointer events before it wherever they overlap.
        layout(constraints.maxWidth, constraints.maxHeight) {
            contentPlaceables.forEach { it.placeRelative(0, 0) }
            if (navigationOnStart) {
                // place() is used with an x already mirrored by hand, so the bar is not mirrored a
                // second time. Example: in RTL with a 1000px width and a 200px bar, x = 800.
                val x = if (isRtl) constraints.maxWidth - navigationWidth else 0
                navigationPlaceables.forEach { it.place(x, 0) }
            } else {
                // The bottom bar is aligned to the bottom edge: y = maxHeight - navHeight, for
                // example 2000 - 180 = 1820.
                navigationPlaceables.forEach { it.place(0, constraints.maxHeight - navigationHeight) }
            }
        }
    }
}

/**
 * 底部导航栏背景：皮肤背景图（无皮肤时使用页面背景色），
 * [hideTopBorder] 为 false 时在顶部画一条分隔线。
 */
@Composable
private fun BottomNavigationBackground(
    hideTopBorder: Boolean,
    modifier: Modifier = Modifier,
) {
    // The stroke color is read during composition, because the drawBehind lambda cannot read theme
    // values.
    val topBorderColor = MyukoTheme.colorScheme.componentStroke
    val background = modifier
        .let { base ->
            if (hideTopBorder) {
                base
            } else {
                // Draws a hairline 0.5dp thick along the top edge (y = 0) across the full width.
                // It is attached before the skin background in the chain.
                base.drawBehind {
                    drawLine(
                        color = topBorderColor,
                        start = Offset(0f, 0f),
                        end = Offset(size.width, 0f),
                        strokeWidth = 0.5.dp.toPx(),
                    )
                }
            }
        }
        .skinsBackground(
            MyukoTheme.colorScheme.bgColorPage,
            ContentScale.FillBounds,
        ) { it.bottomBar.background }
    // The Box has no children. Its size comes only from the caller's modifier, which is
    // matchParentSize at the one call site here.
    Box(modifier = background)
}

/**
 * Stacks three layers inside a width-filling box that sits above the system navigation bar: a
 * full-size layer that eats touches, the background, and the Row of items. The items come last, so
 * they are on top and get clicks first. The eater layer takes whatever touches are left.
 */
@Composable
fun BottomNavigationBar(
    hideTopBorder: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
    ) {
        // 拦截落在导航栏区域内的触摸，避免穿透到下层内容
        Box(
            modifier = Modifier
                .matchParentSize()
                .consumePointerInput()
        )
        // Caps the visible bar at 96dp. The background layer uses matchParentSize, so it follows
        // the Row's height instead of driving it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 96.dp)
        ) {
            // matchParentSize stretches the background to this Box's final size without taking
            // part in its measurement.
            BottomNavigationBackground(
                hideTopBorder = hideTopBorder,
                modifier = Modifier
                    .matchParentSize()
                    .testTag("bottom-navigation-background-layer"),
            )
            // The same 96dp cap is repeated on the Row. The two paddings are applied after it, so
            // they sit inside the capped height. SpaceAround gives each item an equal share of the
            // width.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 96.dp)
                    .testTag("bottom-navigation-items-layer")
                    .padding(top = BottomNavigationTopPadding)
                    .padding(bottom = MyukoTheme.paddings.medium),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically,
                content = content,
            )
        }
    }
}

/**
 * Connects the ViewModel's page and exit state, the focus-based back handling, the adaptive nav
 * layout and the page content. Pages report clicks through the many callbacks, which are passed
 * straight on to MainScreenContent.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MainRouter.MainScreen(
    onBackFallback: () -> Unit = {},
    onSearchQuery: (String) -> Unit = {},
    onCalendarOpen: () -> Unit = {},
    onMeMessages: () -> Unit = {},
    onWelfareOpen: () -> Unit = {},
    onSkinStore: () -> Unit = {},
    onWelfareHub: () -> Unit = {},
    onMeLogin: () -> Unit = {},
    onMeSettings: (phone: String, email: String) -> Unit = { _, _ -> },
    onMeHistory: () -> Unit = {},
    toEpisodePlay: (String, Int?, String?, EpisodeCardPreview?) -> Unit,
    onPlayHistoryClick: ((PlayHistory) -> Unit)? = null,
    onContinueWatchingClick: ((ContinueWatchingItem, Boolean) -> Unit)? = null,
    onTagSelected: (String, String) -> Unit = { _, _ -> },
    onMeProfileEdit: () -> Unit = {},
    onMeMemberCenter: () -> Unit = {},
    onMeFavorites: () -> Unit = {},
    onMeDownloads: () -> Unit = {},
    onMeFeedback: () -> Unit = {},
    onMeAbout: () -> Unit = {},
    onMeCardRedeem: () -> Unit = {},
    onMeBindEmail: () -> Unit = {},
    onTaskGoldCoinDetail: () -> Unit = {},
    onTaskRules: () -> Unit = {},
    onMeScan: () -> Unit = {},
    onMeDarkMode: () -> Unit = {},
) {
    // The factory runs only when the ViewModel is first created in its store, so a later change to
    // initialPage does not reset the current page.
    val mainViewModel = viewModel { MainViewModel(initialPage) }
    val concurrentPage by mainViewModel.concurrentPageFlow.collectAsStateWithLifecycle()
    val exitArmed by mainViewModel.exitArmedFlow.collectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    // 「再按一次退出」的两段式状态由 ViewModel 持有。
    BackHandler(enabled = !exitArmed) {
        // The handler is disabled once exitArmed is true. A second back press inside the armed
        // window is therefore not caught here and goes on to outer back handling.
        if (mainViewModel.onBackPressed() ==
            MainBackOutcome.ShowExitHint
        ) {
            toaster.show("再按一次退出")
        }
    }
    // 键盘模式下内容区持有焦点而导航栏未持有时，返回键先把焦点交还导航栏；
    // 焦点请求失败时走两段式退出。
    val navBarFocusProxy = remember { FocusRequester() }
    // These two flags are written by the onFocusChanged modifiers on the nav bar and on the
    // content box. They feed shouldBackMoveFocusToNavigation.
    var navFocused by remember { mutableStateOf(false) }
    var contentFocused by remember { mutableStateOf(false) }
    val isKeyboardMode =
        LocalInputModeManager.current
            .inputMode == InputMode.Keyboard
    // Example: in keyboard mode with focus in the content and none in the bar, this is true. If
    // any of the three conditions differs, it is false.
    val focusToNav = shouldBackMoveFocusToNavigation(
        keyboardMode = isKeyboardMode,
        contentFocused = contentFocused,
        navFocused = navFocused,
    )
    // This handler is composed after the exit handler. When both are enabled, it receives the back
    // press first.
    BackHandler(enabled = focusToNav) {
        // requestFocus throws if the requester is not attached to a node, for example when no item
        // currently carries it. runCatching turns that into false, so the press falls back to the
        // exit flow.
        val moved = runCatching { navBarFocusProxy.requestFocus() }.getOrDefault(false)
        if (!moved) {
            if (mainViewModel.onBackPressed() == MainBackOutcome.ShowExitHint) {
                toaster.show("再按一次退出")
            }
        }
    }
    // 退出确认 2 秒后失效
    LaunchedEffect(exitArmed) {
        // The effect restarts whenever exitArmed changes. If the flag goes false early, the
        // pending delay is cancelled and disarmExit is not called twice.
        if (exitArmed) {
            delay(2_000L)
            mainViewModel.disarmExit()
        }
    }
    // 仅在首次组合时打点
    remember { NavReentryTrace.process.mark("main_compose_start", "page=${concurrentPage.name}") }
    // Used by pages themselves, for example a "go home" button, and it calls changePage. Nav bar
    // clicks go through onNavItemClickProxy instead. Both log the tab trace only when the page
    // actually changes.
    val onPageChangeRoot = { page: MainPage ->
        if (page != concurrentPage) {
            NavReentryTrace.process.trigger(
                "tab",
                concurrentPage.name,
                page.name,
            )
        }
        mainViewModel.changePage(page)
    }
    // 导航栏点击交给 ViewModel 处理（含重复点击当前页签）。
    val onNavItemClickProxy: (MainPage) -> Unit = { page ->
        if (page != concurrentPage) {
            NavReentryTrace.process.trigger(
                "tab",
                concurrentPage.name,
                page.name,
            )
        }
        mainViewModel.onNavItemClick(page)
    }
    val cfg = LocalSkinsConfig.current
    // A null skins config counts as not applicable.
    val skinsApplicable = cfg != null && cfg.isSkinsApplicable()
    val windowSizeClass = currentAppWindowAdaptiveInfo()
        .windowSizeClass
    // Windows at least 840dp wide get the side bar; narrower ones get the bottom bar.
    val sideNav = windowSizeClass.isWidthAtLeastBreakpoint(840)
    // A single band object is remembered and shared through LocalSideNavStatusBarBand. The side
    // bar reads band.argb only while drawing.
    val band = remember { SideNavStatusBarBand() }
    val isHomePage = (concurrentPage == MainPage.Home)
    // 让侧栏的 drawBehind 读取到最新的首页判定。
    val isHomePageState = rememberUpdatedState(isHomePage)
    // homeReselectFlow is exposed to the pages, so the Home page can react when its tab is
    // selected again.
    CompositionLocalProvider(
        LocalSideNavStatusBarBand provides band,
        LocalHomeTabReselectEvents provides mainViewModel.homeReselectFlow,
    ) {
        // The outer Box lets the exchange sheet below be stacked over both the content and the
        // navigation bar.
        Box(modifier = Modifier.fillMaxSize()) {
        AdaptiveNavigationLayout(
            modifier = Modifier
                .fillMaxSize()
                .background(MyukoTheme.colorScheme.bgColorPage),
            navigationOnStart = sideNav,
            navigationBar = {
                if (sideNav) {
                    // The color lambda is called inside the side bar's drawBehind, not during
                    // composition. isHomePageState gives it the current page without capturing an
                    // old value.
                    SideNavigationBar(
                        hideTopBorder = skinsApplicable,
                        modifier = Modifier.onFocusChanged { navFocused = it.hasFocus },
                        color = { sideNavStatusBarBandColor(isHomePageState.value, band.argb) },
                    ) {
                        MainPage.entries.forEach { page ->
                            val selected = (page == concurrentPage)
                            // Only the selected item carries navBarFocusProxy, so a focus request
                            // from a back press lands on the current tab.
                            NavigationItem(
                                selected = selected,
                                mainPage = page,
                                modifier = if (selected) Modifier.focusRequester(navBarFocusProxy) else Modifier,
                            ) {
                                onNavItemClickProxy(page)
                            }
                        }
                    }
                } else {
                    // Same item list as the side bar. Its focus changes update the same navFocused
                    // flag.
                    BottomNavigationBar(
                        hideTopBorder = skinsApplicable,
                        modifier = Modifier.onFocusChanged { navFocused = it.hasFocus },
                    ) {
                        // 只在选中的页签上挂焦点请求，返回键把焦点拉回该项。
                        MainPage.entries.forEach { page ->
                            val selected = (page == concurrentPage)
                            NavigationItem(
                                selected = selected,
                                mainPage = page,
                                modifier = if (selected) Modifier.focusRequester(navBarFocusProxy) else Modifier,
                            ) {
                                onNavItemClickProxy(page)
                            }
                        }
                    }
                }
            },
        ) { pv ->
            val systemNavigationBottom = MyukoWindowInsets.forNavigationBar()
                .asPaddingValues()
                .calculateBottomPadding()
            // 皮肤生效且为底部导航时，内容铺到导航栏下方，仅让出系统导航区。
            val overlayNavigation = skinsApplicable && !sideNav
            // Example: bar padding 80dp with system navigation 24dp gives 56dp when overlaying.
            // When not overlaying the result is 0dp, and the content padding already reserves the
            // bar.
            val overlayPadding = calculateBottomNavigationOverlayPadding(
                pv.calculateBottomPadding(),
                systemNavigationBottom,
                overlayNavigation,
            )
            // Home gets the overlay height when the bar floats over it. Otherwise it gets only the
            // system navigation inset, as extra bottom padding on top of contentPadding.
            val homeBottomPadding = if (overlayNavigation) overlayPadding else systemNavigationBottom
            // With a skinned side bar, the start padding is pulled in by paddings.mediumLarge,
            // floored at 0, so the content reaches slightly under the bar. With a skinned bottom
            // bar, the bottom padding is cut down to the system inset, so the content runs behind
            // the bar.
            val contentPadding = if (skinsApplicable && sideNav) {
                pv.copy(
                    start = (pv.calculateStartPadding(LocalLayoutDirection.current) - MyukoTheme.paddings.mediumLarge)
                        .coerceAtLeast(0.dp),
                )
            } else if (overlayNavigation) {
                pv.copy(bottom = systemNavigationBottom)
            } else {
                pv
            }
            // The content box reports focus for the back-press logic. The padding is applied
            // before fillMaxSize, so the focus area excludes the reserved bar space.
            Box(
                modifier = Modifier
                    .padding(contentPadding)
                    .fillMaxSize()
                    .onFocusChanged { contentFocused = it.hasFocus },
            ) {
                // Calendar, Task and Me all get overlayPadding, which is 0dp when the bar is not
                // overlaying.
                MainScreenContent(
                    page = concurrentPage,
                    onPageChange = onPageChangeRoot,
                    homeBottomPadding = homeBottomPadding,
                    homeOverlayPadding = overlayPadding,
                    calendarBottomPadding = overlayPadding,
                    welfareBottomPadding = overlayPadding,
                    meBottomPadding = overlayPadding,
                    onSearchQuery = onSearchQuery,
                    onCalendarOpen = onCalendarOpen,
                    onMeMessages = onMeMessages,
                    onWelfareOpen = onWelfareOpen,
                    onSkinStore = onSkinStore,
                    onWelfareHub = onWelfareHub,
                    onMeLogin = onMeLogin,
                    toEpisodePlay = toEpisodePlay,
                    onPlayHistoryClick = onPlayHistoryClick,
                    onContinueWatchingClick = onContinueWatchingClick,
                    onMeSettings = onMeSettings,
                    onMeHistory = onMeHistory,
                    onTagSelected = onTagSelected,
                    onMeProfileEdit = onMeProfileEdit,
                    onMeMemberCenter = onMeMemberCenter,
                    onMeFavorites = onMeFavorites,
                    onMeDownloads = onMeDownloads,
                    onMeFeedback = onMeFeedback,
                    onMeAbout = onMeAbout,
                    onMeCardRedeem = onMeCardRedeem,
                    onMeBindEmail = onMeBindEmail,
                    onTaskGoldCoinDetail = onTaskGoldCoinDetail,
                    onTaskRules = onTaskRules,
                    onMeScan = onMeScan,
                    onMeDarkMode = onMeDarkMode,
                )
            }
        }
            // 任务页签时在主容器顶层叠加兑换面板，使其盖住导航栏。
            if (concurrentPage == MainPage.Task) {
                WelfareTabExchangeSheet()
            }
        }
    }
}

/**
 * Provides one saverStateManager to every page. With no keep-alive set, pages are only faded in
 * and out and leave composition when hidden. Otherwise the kept pages are layered with the
 * animated ones.
 */
@Composable
fun PageAnimatedTransition(
    concurrentPage: MainPage,
    keepAlivePages: Set<MainPage> = emptySet(),
    content: @Composable (MainPage) -> Unit,
) {
    val saverStateManager = rememberSaverStateManager()
    CompositionLocalProvider(
        LocalSaverStateManager provides saverStateManager,
    ) {
        if (keepAlivePages.isEmpty()) {
            AnimatedTabPages(
                page = concurrentPage,
                content = content,
            )
        } else {
            KeptAliveAndAnimatedTabPages(
                page = concurrentPage,
                keepAlivePages = keepAlivePages,
                content = content,
            )
        }
    }
}

/**
 * Kept pages are added the first time they are shown and never removed afterwards. They stay
 * composed while other tabs are visible. All other pages go through the regular AnimatedTabPages.
 */
@Composable
private fun KeptAliveAndAnimatedTabPages(
    page: MainPage,
    keepAlivePages: Set<MainPage>,
    content: @Composable (MainPage) -> Unit,
) {
    // Captures the page shown at first composition. Later page changes do not update it.
    val startupPage = remember { page }
    // The set only grows. Its insertion order is the order in which the pages are composed, and
    // key() keeps each page's state when another one is added.
    val keptPages = remember { linkedSetOf<MainPage>() }
    if (page in keepAlivePages) {
        keptPages.add(page)
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Each kept page is told whether it is the current page and whether it is the startup
        // page. The 150 and 100 match the fade-in and fade-out durations of
        // mainTabContentTransform.
        keptPages.forEach { keptPage ->
            key(keptPage) {
                KeptAliveTabPage(
                    keptPage,
                    keptPage == page,
                    keptPage == startupPage,
                    150,
                    100,
                ) {
                    content(keptPage)
                }
            }
        }

        // When the current page is a kept one, the target becomes null: the previous non-kept page
        // fades out and nothing replaces it. Example: Home to Me leaves Home composed but hidden
        // and animates null to Me.
        AnimatedTabPages(
            page = page.takeIf { it !in keepAlivePages },
            content = content,
        )
    }
}

/**
 * A 150ms fade-in paired with a 100ms fade-out. sizeTransform is null, so the container does not
 * animate size changes between pages.
 */
fun mainTabContentTransform(): ContentTransform =
    ContentTransform(
        fadeIn(animationSpec = tween(150)),
        fadeOut(animationSpec = tween(100)),
        sizeTransform = null,
    )

/**
 * Maps each MainPage to its screen inside the page transition and passes on the padding and
 * callbacks it needs. The Home and Task pages are kept alive only when HomeReturnOptions asks for
 * it.
 */
@Composable
private fun MainScreenContent(
    page: MainPage,
    onPageChange: (MainPage) -> Unit,
    homeBottomPadding: Dp,
    homeOverlayPadding: Dp,
    calendarBottomPadding: Dp,
    welfareBottomPadding: Dp,
    meBottomPadding: Dp,
    onSearchQuery: (String) -> Unit,
    onCalendarOpen: () -> Unit,
    onMeMessages: () -> Unit,
    onWelfareOpen: () -> Unit,
    onSkinStore: () -> Unit,
    onWelfareHub: () -> Unit,
    onMeLogin: () -> Unit,
    toEpisodePlay: (String, Int?, String?, EpisodeCardPreview?) -> Unit,
    onPlayHistoryClick: ((PlayHistory) -> Unit)?,
    onContinueWatchingClick: ((ContinueWatchingItem, Boolean) -> Unit)?,
    onMeSettings: (phone: String, email: String) -> Unit,
    onMeHistory: () -> Unit,
    onTagSelected: (String, String) -> Unit,
    onMeProfileEdit: () -> Unit,
    onMeMemberCenter: () -> Unit,
    onMeFavorites: () -> Unit,
    onMeDownloads: () -> Unit,
    onMeFeedback: () -> Unit,
    onMeAbout: () -> Unit,
    onMeCardRedeem: () -> Unit,
    onMeBindEmail: () -> Unit,
    onTaskGoldCoinDetail: () -> Unit,
    onTaskRules: () -> Unit,
    onMeScan: () -> Unit,
    onMeDarkMode: () -> Unit,
) {
    // When keepHomeTabAlive is off, no page is kept, and PageAnimatedTransition uses only the
    // plain animated path.
    val keepAlivePages = if (HomeReturnOptions.current.keepHomeTabAlive) {
        KeptAliveMainPages
    } else {
        emptySet()
    }
    PageAnimatedTransition(
        concurrentPage = page,
        keepAlivePages = keepAlivePages,
    ) { targetPage ->
        with(MainScreenWidgets) {
            // The when covers every MainPage entry. Adding a page requires a branch here and in
            // NavigationItem's icon mapping.
            when (targetPage) {
                MainPage.Home ->
                    HomePage(
                        bottomPadding = homeBottomPadding,
                        bottomContentPadding = homeOverlayPadding,
                        // An empty tag preselects no filter, like opening the category's films plainly.
                        toAllFilms = { categoryId -> onTagSelected(categoryId, "") },
                        toCalendar = onCalendarOpen,
                        toSearch = { onSearchQuery("") },
                        toHistory = onMeHistory,
                        toCacheList = onMeDownloads,
                        toEpisodePlay = toEpisodePlay,
                        toContinueWatchingPlay = onContinueWatchingClick,
                    )

                // The calendar's home action goes through onPageChange, so it takes the changePage
                // path rather than the nav-click path. Its own bottom navigation is turned off,
                // because this shell draws the bar.
                MainPage.NewFilm ->
                    CalendarScreen(
                        onEpisodeClick = { videoId -> toEpisodePlay(videoId, null, null, null) },
                        onHomeClick = { onPageChange(MainPage.Home) },
                        onShowBottomNavigation = false,
                        bottomPadding = calendarBottomPadding,
                    )
                // The welfare screen gets its bottom padding from welfareBottomPadding, which is
                // overlayPadding at the call site.
                MainPage.Task -> {
                    WelfareScreen(
                        onSignIn = onMeLogin,
                        onMall = onSkinStore,
                        onWelfareHub = onWelfareHub,
                        onGoldCoinDetail = onTaskGoldCoinDetail,
                        onTask = { onPageChange(MainPage.Task) },
                        onHome = { onPageChange(MainPage.Home) },
                        onRegister = onMeLogin,
                        bottomInset = welfareBottomPadding,
                    )
                }

                // The Me page gets its callbacks positionally. Their order must match MePage's
                // parameter order (settings, feedback, favorites, history, profile, downloads,
                // member centre, skin store, card redeem, messages, bind email, login, scan, dark mode).
                MainPage.Me ->
                    MePage(
                        onMeSettings,
                        onMeFeedback,
                        onMeFavorites,
                        onMeHistory,
                        onMeProfileEdit,
                        onMeDownloads,
                        onMeMemberCenter,
                        onSkinStore,
                        onMeCardRedeem,
                        onMeMessages,
                        onMeBindEmail,
                        onMeLogin,
                        onMeScan,
                        onMeDarkMode,
                        toEpisodePlay,
                        onPlayHistoryClick,
                        meBottomPadding,
                    )

            }
        }
    }
}

/**
 * Draws one tab: a skin-aware icon box followed by a label. When selected, the icon uses the brand
 * color; the label uses the primary text color under an applicable skin and the brand color
 * otherwise.
 */
@Composable
fun NavigationItem(
    selected: Boolean,
    mainPage: MainPage,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val iconColor =
        if (selected) {
            MyukoTheme.colorScheme.brandColor
        } else {
            MyukoTheme.colorScheme.textAndIconColorSecondary
        }
    val skinsConfig = LocalSkinsConfig.current
    val labelColor =
        if (selected) {
            if (skinsConfig.isSkinsApplicable()) {
                MyukoTheme.colorScheme.textAndIconColorPrimary
            } else {
                MyukoTheme.colorScheme.brandColor
            }
        } else {
            MyukoTheme.colorScheme.textAndIconColorSecondary
        }
    // The icon vector is rebuilt only when the color or the skins config changes, so the same
    // ImageVector is reused between recompositions.
    val icon = remember(iconColor, skinsConfig) {
        when (mainPage) {
            MainPage.Home -> AppIcons.Home(iconColor, iconColor)
            MainPage.NewFilm -> AppIcons.NewFilm(iconColor, iconColor)
            MainPage.Task -> AppIcons.Task(iconColor, iconColor)
            MainPage.Me -> AppIcons.Me(iconColor, iconColor)
        }
    }
    // Clicks come without an interaction source. The visual response comes only from
    // LocalFocusRingOnlyIndication.
    Column(
        modifier = modifier
            .clickable(
                interactionSource = null,
                indication = LocalFocusRingOnlyIndication.current,
                onClick = onClick,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val density = LocalDensity.current
        // Pixel sizes are needed by rememberTransparentBottomPx, which measures the painter's
        // transparent bottom edge at these sizes.
        val outerPx = with(density) { NavigationIconOuterSize.roundToPx() }
        val leafPx = with(density) { NavigationIconLeafSize.roundToPx() }
        val leafPainter = rememberVectorPainter(icon)
        val fallbackBottomPx = with(density) { NavigationIconInkBottomInset.roundToPx() }
        val navHold = LocalHomeChromeHeldForSplash.current
        // 启动页保持期间不测量墨迹底边，直接使用默认留白。
        val fallbackInk = if (navHold) {
            fallbackBottomPx
        } else {
            // The cache key is per tab id, so each built-in icon's measurement is stored under its
            // own entry.
            val cacheKey = "builtin-nav-${mainPage.id}"
            rememberTransparentBottomPx(cacheKey, leafPainter, outerPx, leafPx, fallbackBottomPx)
        }
        // The inkBottomModifier lambda covers skin images, measured under the image url as cache
        // key. The trailing content is the built-in icon, used when no skin image applies.
        SkinsAwareNavigationIcon(
            tabKey = mainPage.id,
            selected = selected,
            modifier = Modifier.size(NavigationIconOuterSize),
            refractionSize = NavigationIconOuterSize,
            inkBottomModifier = { url: String, painter: Painter ->
                val inkPx = if (navHold) {
                    fallbackBottomPx
                } else {
                    // Skin images are measured without a leaf size. While the splash hold is
                    // active, the fallback inset is used instead, as for built-in icons.
                    rememberTransparentBottomPx(url, painter, outerPx, fallbackBottomPx = fallbackBottomPx)
                }
                Modifier.alignIconInkBottom(inkPx)
            },
        ) {
            // The ink alignment is applied to the outer 34dp box, so the 21dp leaf moves along
            // with it.
            Box(
                modifier = Modifier
                    .alignIconInkBottom(fallbackInk)
                    .size(NavigationIconOuterSize),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = leafPainter,
                    tint = Color.Unspecified, // 图标矢量已带颜色，不再着色
                    contentDescription = null,
                    modifier = Modifier.size(NavigationIconLeafSize),
                )
            }
        }
        Text(
            text = mainPage.title,
            style = MyukoTheme.typography.labelLarge.copy(
                color = labelColor,
                fontWeight = FontWeight.Medium,
            ),
        )
    }
}

// 按墨迹底边位置把图标下移对齐，同时让出与文字重叠的高度。
private fun Modifier.alignIconInkBottom(inkBottomPx: Int): Modifier =
    this.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)
        // The reported height is cut by the overlap, so the label below moves 6dp up into the icon
        // box. It is floored at 0. Example: a 34dp icon is reported as 28dp.
        val layoutHeight = (placeable.height - NavigationIconTextOverlap.roundToPx()).coerceAtLeast(0)
        // Each Dp is rounded to pixels on its own. Example at density 2: ink bottom 16px minus
        // inset 13px minus lift 6px gives y = -3, a shift upward.
        val y = inkBottomPx - NavigationIconInkBottomInset.roundToPx() - NavigationIconLift.roundToPx()
        layout(placeable.width, layoutHeight) {
            placeable.place(0, y)
        }
    }

/**
 * An 80dp column filling the height. Drawing happens in modifier order: the right-edge border,
 * then the rotated skin background, then the optional status-bar band. The safe-drawing insets are
 * applied after all of these, so the band and background cover the whole bar while the items are
 * inset.
 */
@Composable
private fun SideNavigationBar(
    hideTopBorder: Boolean,
    modifier: Modifier = Modifier,
    // 状态栏区域的填充色（ARGB），为 null 时不填充。
    color: () -> Int? = { null },
    content: @Composable ColumnScope.() -> Unit,
) {
    val topBorderColor = MyukoTheme.colorScheme.componentStroke
    // The top inset ignores visibility, so the band area stays reserved even while the status bar
    // is hidden. The value is in pixels.
    val statusBarTop = MyukoWindowInsets.statusBarsIgnoringVisibility
        .getTop(LocalDensity.current)
    val modifier = modifier
        .fillMaxHeight()
        .width(80.dp)
        .let { base ->
            if (hideTopBorder) {
                base
            } else {
                base.drawBehind {
                    drawLine(
                        color = topBorderColor,
                        start = Offset(size.width, 0f),
                        end = Offset(size.width, size.height),
                        strokeWidth = 0.5.dp.toPx(),
                    )
                }
            }
        }
        .skinsRotatedBackground(MyukoTheme.colorScheme.bgColorPage, 90f) { it.bottomBar.background }
        .drawBehind {
            // When color returns null, the band is skipped for that frame.
            val argb = color()
                ?: return@drawBehind
            // No band is drawn when the status-bar inset is 0. Otherwise a rectangle spanning the
            // bar's width and statusBarTop pixels tall is filled.
            if (statusBarTop > 0) {
                drawRect(color = Color(argb), size = Size(size.width, statusBarTop.toFloat()))
            }
        }
        .padding(vertical = MyukoTheme.paddings.medium)
        .windowInsetsPadding(
            MyukoWindowInsets.safeDrawing,
        )
    // SpaceEvenly spreads the items over the whole remaining height.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
        content = content,
    )
}

/**
 * Fades between pages and treats a null target as "show nothing". Each page instance logs its
 * compose start, switch end and first draw to NavReentryTrace.
 */
@Composable
private fun AnimatedTabPages(
    page: MainPage?,
    content: @Composable (MainPage) -> Unit,
) {
    AnimatedContent(
        targetState = page,
        transitionSpec = { mainTabContentTransform() },
    ) { targetPage ->
        if (targetPage == null) return@AnimatedContent
        // True while the transition is still running. Passed as State, it lets
        // consumePointerInputWhen block taps on a page that is still fading.
        val isRunAnimation = rememberUpdatedState(transition.currentState != transition.targetState)
        val trace = NavReentryTrace.process
        // Remembered per page instance, so the start mark and start time are taken once, when this
        // page enters composition.
        val startAt = remember {
            trace.mark("tab_page_compose_start", "page=${targetPage.name}")
            trace.nowMillis()
        }
        // A plain array is used as the flag, so setting it during drawing does not trigger
        // recomposition.
        val firstDrawLogged = remember { BooleanArray(1) }
        LaunchedEffect(Unit) {
            trace.mark("tab_page_switch_total", "page=${targetPage.name}")
        }
        LaunchedEffect(Unit) {
            // Waits for the next frame before measuring. Example: a start at 1000ms and a frame at
            // 1016ms logs cost=16ms.
            withFrameNanos { }
            val duration = trace.nowMillis() - startAt
            trace.mark("tab_page_switch_total_end", "page=${targetPage.name} cost=${duration}ms")
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .consumePointerInputWhen(isRunAnimation)
                .drawWithContent {
                    drawContent()
                    // Only the first draw of this page instance is logged. Later draws skip the
                    // mark.
                    if (!firstDrawLogged[0]) {
                        firstDrawLogged[0] = true
                        trace.mark("tab_page_first_draw", "page=${targetPage.name}")
                    }
                },
        ) {
            content(targetPage)
        }
    }
}

/**
 * Consumes every pointer change for as long as the element is attached. The Unit key means the
 * loop never restarts. The loop ends only when the coroutine is cancelled on detach.
 */
private fun Modifier.consumePointerInput(): Modifier {
    return this.pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                event.changes.forEach { it.consume() }
            }
        }
    }
}

/**
 * 导航栏覆盖在内容上时，内容底部需要额外让出的高度（不小于 0）；不覆盖时为 0。
 */
internal fun calculateBottomNavigationOverlayPadding(
    navigationBottomPadding: Dp,
    systemBottomPadding: Dp,
    overlay: Boolean,
): Dp = if (overlay) {
    (navigationBottomPadding - systemBottomPadding).coerceAtLeast(0.dp)
} else {
    // Example: with overlay false, inputs of 80dp and 24dp still give 0dp, because the bar's space
    // is then already in the content padding.
    0.dp
}

/**
 * 键盘模式下内容区持有焦点、导航栏未持有焦点时，返回键先把焦点移回导航栏而不是退出。
 */
internal fun shouldBackMoveFocusToNavigation(
    keyboardMode: Boolean,
    contentFocused: Boolean,
    navFocused: Boolean,
): Boolean = keyboardMode && contentFocused && !navFocused
