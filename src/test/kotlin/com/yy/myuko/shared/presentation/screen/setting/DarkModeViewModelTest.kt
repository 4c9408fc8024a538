/*
 * Feeds DarkModeViewModel actions and collects the mode carried by each ApplyMode effect, checking
 * which DarkMode the dark switch and the follow-system switch produce.
 */
package com.yy.myuko.shared.presentation.screen.setting

import com.yy.myuko.core.ui.foundation.theme.DarkMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class DarkModeViewModelTest {
    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    /**
     * Expects exactly one effect per action, each an ApplyMode; any other effect fails the cast. A
     * new view model is built per call, so no state carries over between lists.
     */
    private fun modesFor(vararg actions: DarkModeAction): List<DarkMode> = runBlocking {
        val vm = DarkModeViewModel()
        val modes = mutableListOf<DarkMode>()
        val job = launch(Dispatchers.Unconfined) {
            vm.sideEffects.take(actions.size).toList().forEach { modes += (it as DarkModeEffect.ApplyMode).mode }
        }
        actions.forEach { vm.dispatchAction(it) }
        withTimeout(1_000) { job.join() }
        modes
    }

    @Test
    fun darkSwitchSetsManualModeEvenWhenFollowingSystem() {
        // Turning the dark switch on yields Dark even while following the system, and turning it
        // off yields Light.
        assertEquals(
            listOf(DarkMode.Dark, DarkMode.Light),
            modesFor(DarkModeAction.SetDarkMode(true, isFollowSystem = true), DarkModeAction.SetDarkMode(false, isFollowSystem = false)),
        )
    }

    @Test
    fun followSystemOnSelectsSystemAndOffKeepsShownTheme() {
        // Turning follow-system on yields System. Turning it off keeps the theme on screen: Dark
        // when isActualDark is true, Light when it is false.
        assertEquals(
            listOf(DarkMode.System, DarkMode.Dark, DarkMode.Light),
            modesFor(
                DarkModeAction.SetFollowSystem(checked = true, isActualDark = false),
                DarkModeAction.SetFollowSystem(checked = false, isActualDark = true),
                DarkModeAction.SetFollowSystem(checked = false, isActualDark = false),
            ),
        )
    }

}
