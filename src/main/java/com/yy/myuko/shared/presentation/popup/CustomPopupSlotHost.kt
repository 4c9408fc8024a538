/*
 * Shows a script-driven H5 popup for one candidate. It builds the candidate's reporter and script
 * bridge from Koin singletons and the current navigator. Both ways the popup can end, its own
 * finish report or leaving composition, go through one finish lambda guarded by a FinishOnce. A
 * companion function maps template actions to short type names.
 */
package com.yy.myuko.shared.presentation.popup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.feature.dynamiclayout.action.TemplateAction
import com.yy.myuko.shared.data.popup.CustomPopupReporter
import com.yy.myuko.shared.data.popup.CustomPopupTelemetry
import com.yy.myuko.shared.data.popup.PopupCandidate
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.membership.MembershipRepository
import com.yy.myuko.shared.presentation.navigation.rememberNavigatorTemplateActionHost

import org.koin.mp.KoinPlatform

/**
 * 自定义弹窗 slot 宿主：渲染 [H5PopupSlotHost]，并用 [FinishOnce] 保证 [onFinished] 只回调一次。
 */
@Composable
fun CustomPopupSlotHost(
    candidate: PopupCandidate,
    onShown: () -> Unit,
    onFinished: (success: Boolean) -> Unit,
) {
    // These wrappers let long-lived lambdas, such as the dispose callback and the bridge
    // callbacks, call the caller's latest onShown and onFinished without restarting the effect.
    val currentOnShown by rememberUpdatedState(onShown)
    val currentFinished by rememberUpdatedState(onFinished)
    val navigator = LocalNavigator.current
    val actionHost = rememberNavigatorTemplateActionHost(navigator)
    // 未注册遥测时退回 [CustomPopupTelemetry.None]。
    val telemetry = remember {
        // Looked up once for the composable's lifetime, not per candidate, so telemetry registered
        // later is only picked up after the composable re-enters composition.
        KoinPlatform.getKoin().scopeRegistry.rootScope.getOrNull<CustomPopupTelemetry>()
            ?: CustomPopupTelemetry.None
    }
    // The reporter is keyed on candidate, and the bridge is keyed on candidate too, so a new
    // candidate also gets a bridge holding the new reporter.
    val reporter = remember(candidate) { CustomPopupReporter(candidate, telemetry) }
    // 脚本桥随导航宿主或候选变化重建。
    val injector = remember(actionHost, candidate) {
        AppScriptPopupBridge(
            authRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get<AuthRepository>(),
            membershipRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get<MembershipRepository>(),
            actionHost = actionHost,
            reporter = reporter,
        )
    }
    val finishOnce = remember(candidate) { FinishOnce() }
    // The dispose effect keeps the finish from when it started, so on a candidate change the old
    // candidate's guard is claimed with false, while currentFinished still points at the caller's
    // newest callback.
    val finish: (Boolean) -> Unit = { success -> if (finishOnce.claim()) currentFinished(success) }
    // 离开组合时以 false 结束。
    DisposableEffect(candidate) { onDispose { finish(false) } }
    // The first argument of the host's finish callback is discarded; only the success flag reaches
    // finish.
    H5PopupSlotHost(
        candidate = candidate,
        bridge = injector,
        reporter = reporter,
        onShown = { currentOnShown() },
        onFinished = { _, success -> finish(success) },
    )
}

/** 弹窗动作的类型名；null 视为关闭。 */
fun popupActionType(action: TemplateAction?): String = when (action) {
    // Examples: null gives "close", both InAppWeb and ExternalBrowser give "link", and any action
    // type not listed falls through to "page".
    null -> "close"
    is TemplateAction.Play -> "play"
    is TemplateAction.TemplatePage -> "template"
    is TemplateAction.InAppWeb, is TemplateAction.ExternalBrowser -> "link"
    else -> "page"
}
