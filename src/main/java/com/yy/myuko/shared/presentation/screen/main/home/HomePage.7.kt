package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.unit.Dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.business.skins.ui.LocalSkinsManager
import com.yy.myuko.core.system.lifecycle.platformLifecycleOwner
import com.yy.myuko.core.ui.foundation.layout.currentAppWindowAdaptiveInfo
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.support.BindsValue
import com.yy.myuko.shared.presentation.navigation.NavReentryTrace
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalHomeBannerAutoScrollEnabled
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.LocalHomeBannerCovered
import com.yy.myuko.shared.presentation.screen.main.home.component.banner.isHomeBannerCovered
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.HomeScaffold
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.LocalHomeImmersiveLayout
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.LocalHomeSplashOverlayCompleted
import com.yy.myuko.shared.presentation.screen.main.home.component.scaffold.homeImmersiveLayoutOf
import com.yy.myuko.shared.presentation.screen.main.home.component.vip.HomeVipFocusHandle
import com.yy.myuko.shared.presentation.screen.main.home.component.vip.vipFocusExit
import com.yy.myuko.shared.presentation.widget.dynamic.rememberHomeTemplateConditionContext

private val LocalHomeVipDockState: ProvidableCompositionLocal<HomeVipDockState> =
    staticCompositionLocalOf { HomeVipDockState() }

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
) {
    // Remembered so the once-only trace gates survive recomposition instead of resetting on every
    // pass.
    val marks = remember { HomeReentryMarks() }
    // SideEffect runs after every successful recomposition, so the mark goes through the marks
    // gate rather than being emitted directly.
    SideEffect {
        if (marks.take(1)) {
            reentryTrace.mark("home_composed")
        }
    }
    val viewModel = viewModel { HomeViewModel() }
    val state by viewModel.state.collectAsStateWithLifecycle()

    HomeScreenActiveEffect(
        onActiveChange = { active -> viewModel.invoke(HomeAction.ChangeScreenActive(active)) },
    )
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
        // Lifecycle replays events up to the current state on add, so an already started app sends
        // ON_START here at once and the ViewModel gets the initial foreground value.
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
        }
    }
    VipRedeemQuotaResumeEffect(
        onResume = { viewModel.invoke(HomeAction.ResumeVipRedeemQuota) },
    )

    // Remembered here, outside the scaffold content, so the same instances are kept across
    // recompositions of the template subtree.
    val vipDockState = remember { HomeVipDockState() }
    val vipFocusHandle = remember { HomeVipFocusHandle() }

    Box(
        modifier =
            Modifier.drawWithContent {
                // Content is drawn first, so the first-draw mark comes after the children have
                // drawn. The flags in the detail are the values from the latest composition.
                drawContent()
                if (marks.take(2)) {
                    reentryTrace.mark("home_first_draw", "deferred=$isContentDeferred held=${!isSplashOverlayCompleted}")
                }
            },
    ) {
        HomeScaffold(
            splashHold = {
                remember { reentryTrace.mark("home_chrome_splash_hold") }
                HomeTemplatePreResolveEffect()
            },
        ) {
            // remember runs the mark once each time this slot enters composition, not on every
            // recomposition.
            remember { reentryTrace.mark("home_layout_compose_start") }
            val skinsManager = LocalSkinsManager.current
            val remoteTemplate by skinsManager.homeTemplate.collectAsStateWithLifecycle()
            val templateNode =
                remember(remoteTemplate) {
                    HomeTemplateResolver.process.resolve(remoteTemplate)
                }
            // 解析结果为内置节点时记为 builtin，否则为 server
            remember(templateNode) {
                // Uses an identity check, so a node that is equal to but distinct from
                // homeScreenComponentNode is recorded as server.
                reentryTrace.mark(
                    "home_layout_template",
                    "source=${if (templateNode === homeScreenComponentNode) "builtin" else "server"}",
                )
            }
            // Stays null until loading returns, so the first compositions pass no skin style to
            // withBannerStyle.
            val bannerStyle by produceState<HomeBannerStyle?>(null) {
                value = loadHomeBannerStyle()
            }
            // Starts false, so the banner does not auto-scroll before the setting has loaded.
            val bannerAutoScrollEnabled by produceState(false) {
                value = loadHomeBannerAutoScrollEnabled()
            }
            val homeParams by skinsManager.homeTemplateParams.collectAsStateWithLifecycle()
            val templateParams = remember(homeParams) { HomeTemplateParamsCache.refresh(homeParams) }
            // 演示开关的 Banner 样式优先于皮肤包样式（null 表示不覆盖）
            val demoStyleOverride by HomeBannerStyleDemoSwitch.override.collectAsState()

            val dsl =
                remember(templateNode, bannerStyle, demoStyleOverride) {
                    withBannerStyle(templateNode, demoStyleOverride ?: bannerStyle)
                }

            val reservesEndViewport =
                shouldReserveEndForVipRedeem(
                    homeVipReservesEndViewport(currentAppWindowAdaptiveInfo().windowSizeClass),
                    state.vipClosed,
                    state.vipRedeemAvailable && !state.vipRedeemSlotWithheld,
                )
            val huge = MyukoTheme.paddings.huge

            val runtimeCtx = rememberHomeTemplateConditionContext()
            val immersiveLayout =
                remember(dsl, runtimeCtx) {
                    homeImmersiveLayoutOf(dsl, context = runtimeCtx)
                }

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
                // Read once so that begin and end stay paired even if enabled() changes during
                // this composition.
                val traceEnabled = traceBackend.enabled()
                if (traceEnabled) {
                    traceBackend.begin("Home:Template")
                }
                val modifier = Modifier.vipFocusExit(vipFocusHandle)
                // One remembered instance, rewritten by homeTemplateBindings on each composition.
                // It must be filled before HomeTemplateLayout reads it.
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
