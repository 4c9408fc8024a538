/*
 * Turns each SkinStoreEffect collected from a flow into UI work: a toast, opening the mode-change
 * confirm dialog, or a recomputed dark mode. The collector keeps no state of its own and only
 * writes to the state holders its caller passes in.
 */
package com.yy.myuko.shared.presentation.screen.skinstore.detail

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.yy.myuko.core.ui.foundation.theme.DarkMode
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.shared.domain.setting.SettingRepository
import com.yy.myuko.shared.presentation.app.SystemDarkProbe
import com.yy.myuko.shared.presentation.screen.skinstore.SkinStoreEffect
import com.yy.myuko.shared.presentation.screen.skinstore.darkModeAfterSkinApply

import kotlinx.coroutines.flow.FlowCollector

import org.koin.mp.KoinPlatform

/**
 * 详情页副作用收集器：把 [SkinStoreEffect] 转成实际副作用（提示消息、模式切换确认弹窗、
 * 深色模式切换）。需要读写的状态都由构造器传入。
 */
internal class SkinDetailEffectCollector(
    private val toaster: Toaster,
    private val darkModeState: MutableState<DarkMode>,
    private val modeChangeConfirmVisibleDelegate: MutableState<Boolean>,
    private val modeChangeConfirmIsDarkDelegate: MutableState<Boolean>,
    private val systemIsDarkDelegate: State<Boolean>,
) : FlowCollector<SkinStoreEffect> {
    override suspend fun emit(effect: SkinStoreEffect) {
        when (effect) {
            is SkinStoreEffect.ShowMessage -> toaster.show(effect.message)
            is SkinStoreEffect.ShowModeChangeConfirm -> {
                // The requested mode is stored next to the dialog's visibility, so the confirm
                // step knows which mode was asked for.
                modeChangeConfirmVisibleDelegate.value = true
                modeChangeConfirmIsDarkDelegate.value = effect.targetIsDark
            }
            is SkinStoreEffect.SwitchDarkMode -> {
                // The repository is looked up in the global Koin container on each switch, so Koin
                // must already be started when this effect arrives.
                val koin = KoinPlatform.getKoin()
                // The result comes from the current mode, the requested mode and the probed system
                // dark state, and replaces the current mode.
                darkModeState.value = darkModeAfterSkinApply(
                    koin.get<SettingRepository>(),
                    darkModeState.value,
                    effect.darkMode,
                    SystemDarkProbe.systemIsDark(systemIsDarkDelegate.value),
                )
            }
        }
    }
}
