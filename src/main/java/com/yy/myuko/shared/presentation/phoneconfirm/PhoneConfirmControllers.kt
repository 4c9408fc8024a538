/*
 * Builds the phone-confirmation controller from Koin-registered dependencies and exposes a flow
 * that is true while the app is visible and logged in. active() merges an optional visibility
 * flow, which defaults to a constant true, with the auth login state. create() resolves its
 * required dependencies once per call. It then hands the controller lambdas, so login state, the
 * switch and the reward check are read when invoked rather than when built.
 */
package com.yy.myuko.shared.presentation.phoneconfirm

import com.yy.myuko.shared.data.app.AppVisibilityTracker
import com.yy.myuko.shared.data.phoneconfirm.PhoneConfirmSwitch
import com.yy.myuko.shared.data.phoneconfirm.api.PhoneConfirmApi
import com.yy.myuko.shared.domain.ad.AdvertisingState
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import com.yy.myuko.shared.presentation.ad.AdTaskRewardRunner
import com.yy.myuko.shared.presentation.ad.TaskRewardSlotMemo
import com.yy.myuko.shared.presentation.ad.isTaskRewardWithheldNow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * 手机二次验证的 controller 装配工厂：从 Koin 取依赖，构造 [PhoneConfirmController]，
 * 并提供 [active]（应用在前台且已登录）供消费端使用。
 */
object PhoneConfirmControllers : KoinComponent {

    /** 应用在前台且已登录时为 true。 */
    fun active(): Flow<Boolean> {
        // 取不到 AppVisibilityTracker 时视作前台。
        val foreground: Flow<Boolean> = getKoin().scopeRegistry.rootScope
            .getOrNull<AppVisibilityTracker>()?.visible ?: flowOf(true)
        // combine waits until both flows have emitted, then re-evaluates on every change; e.g.
        // visible=true with LoggedIn gives true, and moving to the background flips it to false
        // without any login change.
        return combine(foreground, get<AuthRepository>().loginState) { visible, state -> visible && state is LoginState.LoggedIn }
    }

    /**
     * Each call returns a new controller; the required get calls fail if Koin has no definition
     * for them, while the two reward-state lookups below are optional and repeated on every check,
     * so they may be registered later.
     */
    fun create(): PhoneConfirmController {
        val authRepository = get<AuthRepository>()
        val api = get<PhoneConfirmApi>()
        val pcs = get<PhoneConfirmSwitch>()
        val adTaskRewardRunner = get<AdTaskRewardRunner>()
        // handler forwards every request to api.exchange together with the runner captured in this
        // call.
        return PhoneConfirmController(
            coldLaunchAvailable = pcs::isEnabled,
            isLoggedIn = { authRepository.loginState.value is LoginState.LoggedIn },
            api = api,
            handler = { request -> api.exchange(request, adTaskRewardRunner) },
            taskRewardWithheld = {
                // 激励任务当前是否被暂扣（依赖均可缺省）。
                isTaskRewardWithheldNow(
                    getKoin().scopeRegistry.rootScope.getOrNull<AdvertisingState>(),
                    getKoin().scopeRegistry.rootScope.getOrNull<TaskRewardSlotMemo>(),
                )
            },
        )
    }
}
