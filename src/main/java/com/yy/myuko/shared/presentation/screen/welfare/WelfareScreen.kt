/*
 * Wires the welfare tab's UI to its view model. It collects state, calls onPageEnter and Load each
 * time the main tab becomes active, and reports screen-active and app-foreground changes as
 * actions. One-shot side effects are routed to toasts, the reward overlay or navigation callbacks,
 * and plain toasts are dropped while the tab is hidden. A first-screen render is reported only
 * once state is settled and every card has drawn, after one more frame.
 */
package com.yy.myuko.shared.presentation.screen.welfare

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.yy.myuko.core.system.lifecycle.platformLifecycleOwner
import com.yy.myuko.core.ui.foundation.viewmodel.stateCollectAsStateWithLifecycle
import com.yy.myuko.core.ui.foundation.widgets.toast.LocalToaster
import com.yy.myuko.shared.presentation.screen.main.LocalMainTabActive
import com.yy.myuko.shared.presentation.toast.ToastMessage
import com.yy.myuko.shared.presentation.widget.RewardOverlay
import com.yy.myuko.shared.presentation.widget.RewardOverlayState
import com.yy.myuko.shared.presentation.widget.rememberRewardOverlayState

/**
 * Reports visibility changes as actions. The tab-active effect sends a ChangeScreenActive when the
 * value differs from the last one sent, and it always sends an inactive value, so only repeated
 * actives are suppressed. A new viewModel resets the remembered value to false.
 */
@Composable
fun ReportWelfareScreenVisibility(
    viewModel: Any?,
    onAction: (WelfareAction) -> Unit,
    tabActive: Boolean = LocalMainTabActive.current,
) {
    // Last screen-active value reported through onAction.
    val lastActive = remember(viewModel) { booleanArrayOf(false) }
    DisposableEffect(viewModel, tabActive) {
        // Example: the first run with tabActive false sends false because of !tabActive, and a
        // later true differs from false, so it is sent too.
        if (lastActive[0] != tabActive || !tabActive) {
            lastActive[0] = tabActive
            onAction(WelfareAction.ChangeScreenActive(tabActive))
        }
        onDispose {}
    }
    // Keyed only on viewModel, so the observer survives tab switches and maps ON_START and ON_STOP
    // to foreground changes.
    DisposableEffect(viewModel) {
        val lifecycleOwner = platformLifecycleOwner
        val lifecycle = lifecycleOwner.lifecycle
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> onAction(WelfareAction.ChangeAppForeground(true))
                Lifecycle.Event.ON_STOP -> onAction(WelfareAction.ChangeAppForeground(false))
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // On teardown, inactive is sent only if active was the last value reported, while
        // background is always sent.
        onDispose {
            lifecycle.removeObserver(observer)
            if (lastActive[0]) {
                onAction(WelfareAction.ChangeScreenActive(false))
            }
            onAction(WelfareAction.ChangeAppForeground(false))
        }
    }
}

/**
 * Shows reward overlays only while the host is active. Follow-up messages that arrive while hidden
 * are parked in the state and flushed later.
 */
@Composable
fun WelfareRewardOverlay(
    state: RewardOverlayState,
    onFollowUpMessage: (String) -> Unit,
    active: Boolean = LocalMainTabActive.current,
) {
    // These wrappers let the long-lived callbacks read the latest lambda and active flag without
    // restarting.
    val latestOnFollowUpMessage by rememberUpdatedState(onFollowUpMessage)
    val currentTabActive by rememberUpdatedState(active)
    // Restarts on every active change. Hiding calls onHostHidden; becoming active with no overlay
    // on screen replays the deferred follow-ups in the order takePendingFollowUps returns them.
    LaunchedEffect(state, active) {
        if (!active) {
            state.onHostHidden()
        } else if (state.current == null) {
            for (message in state.takePendingFollowUps()) {
                latestOnFollowUpMessage(message)
            }
        }
    }
    // The overlay is not composed at all while inactive.
    if (active) {
        RewardOverlay(
            overlay = state,
            onFollowUpMessage = { message ->
                // Follow-ups arriving while hidden are kept until the host is active again.
                if (currentTabActive) {
                    latestOnFollowUpMessage(message)
                } else {
                    state.deferFollowUp(message)
                }
            },
        )
    }
}

/**
 * Hosts the welfare tab, wiring view-model state and side effects to content, toasts, the overlay
 * and navigation callbacks.
 */
@Composable
fun WelfareScreen(
    onSignIn: () -> Unit = {},
    onGoldCoinDetail: () -> Unit = {},
    onMall: () -> Unit = {},
    onWelfareHub: () -> Unit = {},
    onRegister: () -> Unit = {},
    onHome: () -> Unit = {},
    onTask: () -> Unit = {},
    bottomInset: Dp = 0.dp,
    tabActive: Boolean = false,
    viewModel: WelfareViewModel = viewModel<WelfareViewModel> { WelfareViewModel() },
) {
    val uiState: WelfareState by viewModel.stateCollectAsStateWithLifecycle()
    val toaster = LocalToaster.current
    val currentTabActive = LocalMainTabActive.current
    // Runs again on each switch to active, with onPageEnter called before Load.
    LaunchedEffect(currentTabActive) {
        if (!currentTabActive) return@LaunchedEffect
        viewModel.onPageEnter()
        viewModel.dispatchAction(WelfareAction.Load)
    }
    ReportWelfareScreenVisibility(
        viewModel = viewModel,
        onAction = viewModel::dispatchAction,
        tabActive = currentTabActive,
    )
    // Latched true by onFirstContentRendered once every task has drawn, and never reset.
    var allCardsDrawn by remember { mutableStateOf(false) }
    val isFirstScreenSettled = uiState.isFirstScreenSettled
    // Both the settled state and all cards drawn must be true; withFrameNanos then waits one frame
    // before the render is reported.
    LaunchedEffect(isFirstScreenSettled, allCardsDrawn) {
        if (isFirstScreenSettled) {
            if (allCardsDrawn) {
                withFrameNanos { }
                viewModel.onFirstScreenRendered()
            }
        }
    }
    val rewardOverlay = rememberRewardOverlayState()
    // The collector below is keyed only on viewModel, so it reads the current tab flag through
    // this wrapper.
    val tabActiveNow by rememberUpdatedState(currentTabActive)
    LaunchedEffect(viewModel) {
        // Collects effects for the lifetime of this viewModel; navigation and reward effects are
        // never dropped.
        viewModel.sideEffects.collect { effect ->
            // Plain toasts are dropped while the tab is not shown.
            if (effect.isBackgroundDroppableToast && !tabActiveNow) return@collect
            when (effect) {
                is WelfareEffect.ShowMessage -> toaster.show(effect.message)
                is WelfareEffect.ShowServerReason -> toaster.show(effect.reason)
                is WelfareEffect.TaskCompleteSuccess -> welfareSuccessToastText(effect.message)?.let { toaster.show(it) }
                is WelfareEffect.ReportShareSuccess -> welfareSuccessToastText(effect.message)?.let { toaster.show(it) }
                is WelfareEffect.ShowReward -> rewardOverlay.show(effect.reward)
                is WelfareEffect.SignInSuccess -> rewardOverlay.show(effect.reward)
                WelfareEffect.NavigateToHome -> onHome()
                WelfareEffect.NavigateToGoldCoinDetail -> onGoldCoinDetail()
                WelfareEffect.NavigateToMall -> onMall()
                WelfareEffect.NavigateToRegister -> onRegister()
            }
        }
    }
    // interactionEnabled follows the tabActive parameter, while currentTabActive comes from
    // LocalMainTabActive.
    WelfareContent(
        uiState = uiState,
        onAction = viewModel::dispatchAction,
        onSignIn = onSignIn,
        onTask = onTask,
        onWelfareHub = onWelfareHub,
        bottomInset = bottomInset,
        interactionEnabled = tabActive,
        currentTabActive = currentTabActive,
        onFirstContentRendered = { allTasksDrawn ->
            viewModel.onFirstContentRendered()
            if (allTasksDrawn) {
                allCardsDrawn = true
            }
        },
    )
    WelfareRewardOverlay(
        state = rewardOverlay,
        onFollowUpMessage = { message -> welfareSuccessToastText(message)?.let { toaster.show(it) } },
        active = currentTabActive,
    )
}

/**
 * Obtains the view model with viewModel(), which returns the same instance as WelfareScreen when
 * both resolve to the same store owner and key, so the sheet reflects shared state.
 */
@Composable
fun WelfareTabExchangeSheet(
    viewModel: WelfareViewModel = viewModel<WelfareViewModel> { WelfareViewModel() },
) {
    val uiState: WelfareState by viewModel.stateCollectAsStateWithLifecycle()
    WelfareExchangeSheet(
        uiState = uiState,
        onAction = viewModel::dispatchAction,
        visible = uiState.isExchangeSheetVisible,
    )
}

/**
 * True only for the four toast-style effects, which WelfareScreen may drop while hidden; the when
 * has no else, so a new effect type must be classified here.
 */
val WelfareEffect.isBackgroundDroppableToast: Boolean
    get() = when (this) {
        is WelfareEffect.ShowMessage,
        is WelfareEffect.ShowServerReason,
        is WelfareEffect.TaskCompleteSuccess,
        is WelfareEffect.ReportShareSuccess,
        -> true
        is WelfareEffect.ShowReward,
        is WelfareEffect.SignInSuccess,
        WelfareEffect.NavigateToHome,
        WelfareEffect.NavigateToGoldCoinDetail,
        WelfareEffect.NavigateToMall,
        WelfareEffect.NavigateToRegister,
        -> false
    }

/**
 * Maps a success message to toast text, or null when ToastMessage.mapSuccess yields none.
 */
fun welfareSuccessToastText(message: String): String? =
    ToastMessage.mapSuccess(message)
