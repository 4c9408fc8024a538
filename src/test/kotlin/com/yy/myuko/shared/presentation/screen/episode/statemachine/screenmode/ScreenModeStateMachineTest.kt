/*
 * Runs ScreenModeStateMachine in a scope of its own, records every effect handed to its callback,
 * and checks the ScreenMode and the effects each action produces. The machine works on
 * Dispatchers.Default, so tests wait on the state flow or on the effect count instead of reading
 * right after a dispatch. On start it sends two effects for the initial mode, which tests wait for
 * and clear before dispatching.
 */
package com.yy.myuko.shared.presentation.screen.episode.statemachine.screenmode

import com.freeletics.flowredux2.FlowReduxStateMachine
import com.yy.myuko.shared.presentation.screen.episode.ScreenMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class ScreenModeStateMachineTest {
    private fun run(
        initial: ScreenMode,
        block: suspend (FlowReduxStateMachine<StateFlow<ScreenMode>, ScreenModeAction>, MutableList<ScreenModeEffect>) -> Unit,
    ) = runBlocking {
        // The callback adds from the machine's thread while the test reads and clears from its
        // own, hence a copy-on-write list.
        val effects = CopyOnWriteArrayList<ScreenModeEffect>()
        // Kept apart from runBlocking, which would otherwise wait on the machine's coroutines
        // forever; the finally block cancels it even when an assertion or the timeout fails.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val machine = ScreenModeStateMachine({ effects += it }, initial).launchIn(scope)
            // Bounds every wait in a test, including awaitEffects, which polls with no timeout of
            // its own.
            withTimeout(5_000) { block(machine, effects) }
        } finally {
            scope.cancel()
        }
    }

    private suspend fun FlowReduxStateMachine<StateFlow<ScreenMode>, ScreenModeAction>.await(mode: ScreenMode) {
        // StateFlow hands over its current value first, so this returns at once if the machine
        // already sits in mode.
        state.first { it == mode }
    }

    private suspend fun awaitEffects(effects: List<ScreenModeEffect>, count: Int) {
        while (effects.size < count) delay(10)
    }

    @Test
    fun `entering wide fullscreen hides the bars and forces landscape`() = run(ScreenMode.NarrowNormal) { m, effects ->
        awaitEffects(effects, 2)
        effects.clear()
        m.dispatch(ScreenModeAction.SetFullscreen(isWide = true, isFull = true))
        m.await(ScreenMode.WideFull)
        awaitEffects(effects, 2)
        // Order counts: the bars are hidden before landscape is forced.
        assertEquals(
            listOf(ScreenModeEffect.SetSystemBarsVisible(false), ScreenModeEffect.SetLandscapeMode(true)),
            effects.take(2),
        )
    }

    @Test
    fun `back leaves fullscreen and keeps the ratio, a ratio change keeps fullscreen`() = run(ScreenMode.NarrowFull) { m, _ ->
        m.dispatch(ScreenModeAction.ChangeViewportRatio(isWide = true))
        m.await(ScreenMode.WideFull)
        m.dispatch(ScreenModeAction.PressBack)
        m.await(ScreenMode.WideNormal)
    }

    @Test
    fun `back outside fullscreen keeps the mode and only re-sends the effects`() = run(ScreenMode.WideNormal) { m, effects ->
        awaitEffects(effects, 2)
        effects.clear()
        m.dispatch(ScreenModeAction.PressBack)
        awaitEffects(effects, 2)
        // The state is read directly, and back from WideNormal re-sends the same two effects
        // WideNormal sent on start.
        assertEquals(ScreenMode.WideNormal, m.state.value)
        assertEquals(
            listOf(ScreenModeEffect.SetSystemBarsVisible(true), ScreenModeEffect.SetLandscapeMode(false)),
            effects.take(2),
        )
    }
}
