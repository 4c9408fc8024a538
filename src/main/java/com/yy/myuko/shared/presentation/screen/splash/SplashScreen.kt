/*
 * Renders the splash screen from SplashViewModel state through a dynamic-layout component tree
 * built by SplashScreenComponentNode. Events from that tree flow back through one EventRouter, and
 * SplashDynamicContentCollector turns them into SplashAction calls on the view model. A separate
 * skip button, shown or hidden by the view model's skipButtonVisible flow, sends Skip directly.
 * Each new state may release SplashFadeGate and, once Finished, hands navigation to the caller.
 */
package com.yy.myuko.shared.presentation.screen.splash

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.ui.foundation.layout.MyukoWindowInsets
import com.yy.myuko.core.ui.foundation.theme.MyukoTheme
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.feature.dynamiclayout.event.ComponentEvent
import com.yy.myuko.feature.dynamiclayout.event.EventRouter
import com.yy.myuko.feature.dynamiclayout.models.invoke
import com.yy.myuko.shared.presentation.screen.auth.AuthBackgroundIcon
import com.yy.myuko.shared.presentation.screen.splash.component.SplashButton
import com.yy.myuko.shared.presentation.screen.splash.component.SplashButtonEvent
import com.yy.myuko.shared.presentation.screen.splash.component.SplashContent
import com.yy.myuko.shared.presentation.screen.splash.component.SplashExistingUser
import com.yy.myuko.shared.presentation.screen.splash.component.SplashNewUserGuide
import com.yy.myuko.shared.presentation.screen.splash.component.SplashPagerSlider
import kotlinx.coroutines.flow.FlowCollector

/**
 * 开屏页跳过按钮：用于提前结束开屏页流程。
 *
 * @param onClick 点击回调。
 */
@Composable
private fun SkipButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Modifier order matters: insets and the outer padding come before clip, background and
    // clickable, so the tinted pill and its tap area leave out the status bar and margin but
    // include the inner padding.
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .windowInsetsPadding(MyukoWindowInsets.statusBars)
            .padding(
                top = MyukoTheme.paddings.large,
                end = MyukoTheme.paddings.large
            )
            .clip(MyukoTheme.shapes.full)
            .background(color = MyukoTheme.colorScheme.bgColorPage.copy(alpha = 0.45f))
            .clickable(onClick = onClick)
            .padding(
                horizontal = MyukoTheme.paddings.large,
                vertical = MyukoTheme.paddings.small
            ),
    ) {
        Text(
            text = "跳过",
            style = MyukoTheme.typography.labelMedium,
            color = MyukoTheme.colorScheme.textAndIconColorPrimary,
        )
    }
}

/**
 * 开屏页动态化渲染：根据 [SplashScreenComponentNode] 构建组件。
 *
 * @param state 当前状态，以 "state" 绑定给组件。
 * @param onPageIndexChanged 轮播页码变化回调。
 * @param onEnterClick 进入按钮点击回调。
 * @param onSkipClick 跳过按钮点击回调。
 */
@Composable
fun SplashDynamicContent(
    state: SplashState,
    onPageIndexChanged: (Int) -> Unit,
    onEnterClick: () -> Unit,
    onSkipClick: () -> Unit,
) {
    // remember keeps one router across recompositions, so the collector below and the component
    // node share the same instance.
    val eventRouter = remember { EventRouter() }
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collection starts once, and the callbacks captured are those from
        // the first composition, so later lambda instances passed in are not picked up.
        eventRouter.collectAll().collect(SplashDynamicContentCollector(onPageIndexChanged, onEnterClick, onSkipClick))
    }

    // The router passed here is how the registered components' events reach the collector started
    // above.
    SplashScreenComponentNode(
        registering = {
            AuthBackgroundIcon()
            SplashContent()
            SplashNewUserGuide()
            SplashExistingUser()
            SplashButton()
            SplashPagerSlider()
        },
        binding = {
            set("state", state)
        },
        router = eventRouter,
    )
}

/**
 * 开屏动态布局的事件:翻页报页码,引导页的进入按钮报进入。跳过不走布局事件,由跳过按钮直接发出。
 */
class SplashDynamicContentCollector(
    private val onPageIndexChanged: (Int) -> Unit,
    private val onEnterClick: () -> Unit,
    private val onSkipClick: () -> Unit,
) : FlowCollector<ComponentEvent> {
    override suspend fun emit(value: ComponentEvent) {
        // Both EnterClicked and SplashButtonEvent.Clicked map to the same enter callback. For
        // example, PageIndexChanged with pageIndex 2 becomes onPageIndexChanged(2), and any other
        // event type is dropped.
        when (value) {
            is SplashEvent.PageIndexChanged -> onPageIndexChanged(value.pageIndex)
            is SplashEvent.EnterClicked, is SplashButtonEvent.Clicked -> onEnterClick()
            else -> Unit
        }
    }
}

/**
 * MYUKO 开屏页：背景图 + 轮播文案 + CTA 按钮。
 *
 * @param onAnimationFinished 开屏结束回调，由调用方决定导航逻辑。
 */
@Composable
fun SplashScreen(onAnimationFinished: () -> Unit) {
    // The initializer runs only when the owner has no SplashViewModel yet, so recompositions reuse
    // the same instance and its state.
    val vm = viewModel { SplashViewModel() }
    // Reading this delegated state subscribes the composable, so each new state recomposes the
    // screen and restarts the keyed effect below.
    val state by vm.stateCollectAsStateWithLifecycle()

    // Keyed on state, so this runs again for every new state. The home-list gate is marked before
    // onAnimationFinished so it is already released when the caller navigates away.
    LaunchedEffect(state) {
        if (splashPhaseReleasesHomeList(state)) {
            SplashFadeGate.markCompleted()
        }
        if (state is SplashState.Finished) {
            onAnimationFinished()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Each callback turns a content event into a SplashAction for the view model.
        SplashDynamicContent(
            state = state,
            onPageIndexChanged = { vm(SplashAction.ChangePage(it)) },
            onEnterClick = { vm(SplashAction.Enter) },
            onSkipClick = { vm(SplashAction.Skip)},
        )
        // Declared after the dynamic content inside the Box, so the skip button is drawn on top of
        // it.
        val showSkip by vm.skipButtonVisible.collectAsStateWithLifecycle()
        // align(TopEnd) overrides the Box's TopStart default for this child only.
        AnimatedVisibility(
            visible = showSkip,
            modifier = Modifier.align(Alignment.TopEnd),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Sends the same Skip action as onSkipClick, without going through the layout's event
            // router.
            SkipButton(onClick = { vm(SplashAction.Skip) })
        }
    }
}
