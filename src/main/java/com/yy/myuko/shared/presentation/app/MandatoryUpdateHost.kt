/*
 * Shows a full-screen overlay that blocks the app while a mandatory update runs, driven by a
 * controller looked up from Koin. The host resolves the controller off the main thread, tells its
 * caller whether home popups must be held back, starts the controller and passes its state to the
 * overlay; a debug state skips all of this. The overlay draws only for Blocked states that map to
 * a visual. It swallows back presses and touches, counts down auto-retry waits, and keeps the last
 * determinate progress. Holding is reported for every state except Passed, and also while the
 * lookup is still running.
 */
package com.yy.myuko.shared.presentation.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.yy.myuko.business.hotplug.mandatory.MandatoryUpdateController
import com.yy.myuko.business.hotplug.mandatory.MandatoryUpdateState
import com.yy.myuko.core.ui.foundation.effect.StatusBarIconsAppearance
import com.yy.myuko.shared.presentation.screen.splash.DefaultSplashConfigProvider
import com.yy.myuko.shared.presentation.screen.splash.component.SplashExistingUser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.mp.KoinPlatform

@Composable
fun MandatoryUpdateHost(
    onHoldingChange: (Boolean) -> Unit = {},
) {
    // remember with no keys reads the debug state once, so a debug state that appears later is not
    // picked up by this instance.
    val debugState = remember { MandatoryUiDebug.current() }
    if (debugState != null) {
        // debug 模拟态：state 固定，仅上报一次持有即可；不挂 controller。
        LaunchedEffect(Unit) { onHoldingChange(true) }
        MandatoryUpdateOverlay(
            state = debugState,
            onRetry = {},
            onRestart = {},
        )
        // Returning here means none of the controller lookup, start or state collection below is
        // ever composed in debug mode.
        return
    }

    // 在 Default 调度器上解析控制器；解析完成前为 Resolving，解析失败时 controller 为 null。
    val lookup by produceState<MandatoryControllerLookup>(
        initialValue = MandatoryControllerLookup.Resolving,
    ) {
        // This runs once while the host is in composition, so the value moves from Resolving to
        // Resolved only once, and the controller inside may be null.
        value = MandatoryControllerLookup.Resolved(
            withContext(Dispatchers.Default) {
                resolveMandatoryController()
            }
        )
    }

    // The early returns are needed because the code below requires a non-null controller. Each
    // branch composes its own LaunchedEffect(Unit): holding is true while resolving, and false
    // after resolving to null. For example, if Koin is not started, the lookup becomes
    // Resolved(null) and onHoldingChange(false) fires.
    val controller = when (val current = lookup) {
        MandatoryControllerLookup.Resolving -> {
            // 解析中：先持有首页弹窗链。
            LaunchedEffect(Unit) { onHoldingChange(true) }
            return
        }
        is MandatoryControllerLookup.Resolved -> current.controller
    } ?: run {
        // 无控制器时显式上报放行。
        LaunchedEffect(Unit) { onHoldingChange(false) }
        return
    }

    // Keyed on the controller, so start() runs once per controller instance.
    LaunchedEffect(controller) {
        controller.start()
    }

    val state by controller.state.collectAsState()
    val holding = mandatoryHoldsHomePopups(state)
    // Keyed on holding, so the callback fires on the first composition and then only when the
    // value flips.
    LaunchedEffect(holding) { onHoldingChange(holding) }

    // This scope belongs to the composition, so a pending retry is cancelled if the host leaves.
    val scope = rememberCoroutineScope()
    MandatoryUpdateOverlay(
        state = state,
        onRetry = {
            scope.launch {
                retryMandatoryController(controller)
            }
        },
        onRestart = controller::restart,
    )
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun MandatoryUpdateOverlay(
    state: MandatoryUpdateState,
    onRetry: () -> Unit,
    onRestart: () -> Unit,
    backdrop: @Composable () -> Unit = { MandatoryUpdateSplashBackground() },
) {
    // Non-Blocked states, and states whose toVisual() is null, render nothing, so the back and
    // touch blocking below is not installed.
    if (state !is MandatoryUpdateState.Blocked) return
    var visual = state.toVisual() ?: return

    // 仅在自动重试中才有重试次数，用于倒计时文案。
    val autoRetryAttempt = when {
        state is MandatoryUpdateState.Failed && state.autoRetrying -> state.attempt
        state is MandatoryUpdateState.Offline && state.autoRetrying -> state.attempt
        else -> null
    }
    if (autoRetryAttempt != null) {
        val total = autoRetryWaitSeconds(autoRetryAttempt)
        // 每秒递减一次的剩余秒数。
        val remaining by produceState(total, state) {
            var left = total ?: return@produceState
            value = left
            while (left > 0L) {
                delay(1000L)
                left -= 1L
                value = left
            }
        }
        visual = visual.copy(description = MandatoryUpdateTexts.descAutoRetrying(autoRetryAttempt, remaining))
    }

    // 强更期间屏蔽返回键。
    BackHandler(enabled = true, onBack = {})
    StatusBarIconsAppearance(true)

    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()

    // 保留最近一次确定进度，非确定进度时不回退。
    var displayedFraction by remember { mutableFloatStateOf(0f) }
    // Worked example: progress 0.4 followed by an indeterminate slot leaves displayedFraction at
    // 0.4. Before any determinate value arrives, it stays at 0.
    val targetFraction = (visual.progress as? MandatoryProgressSlot.Determinate)?.fraction
    // SideEffect writes only after a successful composition, and the change reaches the HUD on the
    // next recomposition.
    SideEffect {
        if (targetFraction != null) {
            displayedFraction = targetFraction
        }
    }

    // pointerInput(Unit) installs the consuming loop once, and the loop runs until the node leaves
    // composition.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("mandatory_update_overlay")
            .background(Color(0xFF0F1115))
            .pointerInput(Unit) {
                // 消费全部指针事件，遮罩下方不可点击。
                awaitPointerEventScope {
                    while (true) {
                        awaitPointerEvent().changes.forEach { it.consume() }
                    }
                }
            },
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .testTag("mandatory_update_splash"),
        ) {
            backdrop()
        }
        // The scrim's height is the status bar inset plus 24.dp, fading to transparent, so status
        // bar icons stay readable over the splash.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(topInset + 24.dp)
                .testTag("mandatory_update_status_scrim")
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0x660F1115), Color(0x000F1115)),
                    ),
                ),
        )
        // The bottom edge sits HudHeight plus the navigation inset, less 40.dp, above the screen
        // bottom, so the gradient shades the area just above the HUD.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = HudHeight + bottomInset - 40.dp)
                .fillMaxWidth()
                .height(160.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(Color(0x000F1115), Color(0xB30F1115)),
                    ),
                ),
        )
        // The HUD gets the kept fraction rather than visual.progress, so indeterminate phases hold
        // the last bar position.
        MandatoryHud(
            visual,
            displayedFraction,
            onRetry,
            onRestart,
            Modifier
                .align(Alignment.BottomCenter)
                .testTag("mandatory_update_dialog"),
            bottomInset,
        )
        if (visual.kind == MandatoryVisualKind.Done) {
            MandatoryUnlockBadge(
                visual.title,
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 150.dp),
            )
        }
    }
}

@Composable
private fun MandatoryUpdateSplashBackground() {
    // The provider and its config are built once per composition, not on every recomposition.
    val config = remember { DefaultSplashConfigProvider().existingUserSplash() }
    SplashExistingUser(config)
}

/**
 * 强更是否持有首页弹窗链：除 Passed 外的状态一律持有。
 */
fun mandatoryHoldsHomePopups(state: MandatoryUpdateState): Boolean = state !is MandatoryUpdateState.Passed

/**
 * best-effort 取强更控制器。失败一律返 null，绝不抛入 UI 树。
 */
fun resolveMandatoryController(): MandatoryUpdateController? = runCatching {
    // Only the root scope is searched. An unstarted Koin gives null, and any exception from the
    // lookup is caught by runCatching and also becomes null.
    KoinPlatform.getKoinOrNull()?.let {
        it.scopeRegistry.rootScope.getOrNull<MandatoryUpdateController>()
    }
}.getOrNull()
