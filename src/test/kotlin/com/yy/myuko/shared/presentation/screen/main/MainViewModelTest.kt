/*
 * Checks MainViewModel's tab switching, its home reselect event and the two-press back exit by
 * calling it directly and reading its flows.
 */
package com.yy.myuko.shared.presentation.screen.main

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MainViewModelTest {
    @Test
    fun navItemClicksSwitchTabsAndReselectingHomeEmitsAnEvent() = runTest(UnconfinedTestDispatcher()) {
        val vm = MainViewModel(MainPage.Task)
        vm.onNavItemClick(MainPage.Home)
        assertEquals(MainPage.Home, vm.concurrentPageFlow.value)
        val reselect = async { vm.homeReselectFlow.first() }
        vm.onNavItemClick(MainPage.Home)
        assertEquals(Unit, reselect.await())
        // Reselecting emits the event and leaves the page on Home.
        assertEquals(MainPage.Home, vm.concurrentPageFlow.value)
    }

    @Test
    fun firstBackArmsTheExitSecondExitsAndDisarmResets() {
        val vm = MainViewModel()
        // The first back arms the exit and the second exits; disarmExit clears the arm, so the
        // next back only shows the hint again.
        assertEquals(MainBackOutcome.ShowExitHint, vm.onBackPressed())
        assertTrue(vm.exitArmedFlow.value)
        assertEquals(MainBackOutcome.Exit, vm.onBackPressed())
        vm.disarmExit()
        assertFalse(vm.exitArmedFlow.value)
        assertEquals(MainBackOutcome.ShowExitHint, vm.onBackPressed())
    }
}
