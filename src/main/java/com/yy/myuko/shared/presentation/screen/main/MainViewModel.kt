/*
 * Keeps the main shell's current tab and the back-to-exit flag as state flows and sends a
 * home-reselect event. Tab clicks go through onNavItemClick. onBackPressed arms the flag on the
 * first press and reports Exit on any later press until disarmExit clears it.
 */
package com.yy.myuko.shared.presentation.screen.main

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** 主页返回键的结果:第一次提示再按一次退出,第二次交给外层退出。 */
enum class MainBackOutcome { ShowExitHint, Exit }

/**
 * 主页外壳:当前页签、首页页签重复点击事件和「再按一次退出」的两段式状态。
 */
class MainViewModel(initialPage: MainPage = MainPage.Home) : ViewModel() {
    private val concurrentPage = MutableStateFlow(initialPage)
    val concurrentPageFlow: StateFlow<MainPage> = concurrentPage.asStateFlow()

    private val exitArmed = MutableStateFlow(false)
    val exitArmedFlow: StateFlow<Boolean> = exitArmed.asStateFlow()

    /**
     * One buffer slot with DROP_OLDEST means tryEmit never fails: rapid reselects collapse into
     * the latest one, and with no collector the event is lost.
     */
    private val homeReselect = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /** 已在首页时再点首页页签。 */
    val homeReselectFlow: SharedFlow<Unit> = homeReselect.asSharedFlow()

    fun changePage(page: MainPage) {
        concurrentPage.value = page
    }

    /** 导航栏点击:切到该页;已在首页时再点首页则发出重复点击事件。 */
    fun onNavItemClick(page: MainPage) {
        // Clicking the current tab changes nothing; only Home emits an event.
        if (page == concurrentPage.value) {
            if (page == MainPage.Home) homeReselect.tryEmit(Unit)
            return
        }
        changePage(page)
    }

    /** 第一次返回武装退出并提示;武装期间再按则退出。 */
    fun onBackPressed(): MainBackOutcome {
        if (exitArmed.value) return MainBackOutcome.Exit
        exitArmed.value = true
        return MainBackOutcome.ShowExitHint
    }

    fun disarmExit() {
        exitArmed.value = false
    }
}
