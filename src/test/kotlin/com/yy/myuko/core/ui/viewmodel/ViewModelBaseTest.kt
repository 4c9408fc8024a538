/*
 * Checks the two view-model bases: an action handler in AbsMviViewModel updates state in order and
 * posts a side effect, and StateMachineMviViewModel starts from its initial state and applies
 * actions through its FlowRedux spec. Main is swapped for an unconfined test dispatcher around
 * each test, and effects and states are awaited with timeouts so a missing one fails instead of
 * hanging.
 */
package com.yy.myuko.core.ui.viewmodel

import com.freeletics.flowredux2.FlowReduxBuilder
import com.yy.myuko.core.ui.foundation.viewmodel.AbsMviViewModel
import com.yy.myuko.core.ui.foundation.viewmodel.StateMachineMviViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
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
class ViewModelBaseTest {
    private sealed interface Action {
        data class Add(val n: Int) : Action
        data object Unhandled : Action
    }

    /**
     * Starts at 1; Add(n) adds n and then doubles, so Add(2) gives (1 + 2) * 2 = 6, then posts the
     * effect "added 2".
     */
    private class Counter : AbsMviViewModel<Int, Action, String>() {
        override val initialState: Int = 1

        init {
            onAction<Action.Add> { action ->
                updateState { this + action.n }
                // Runs after the previous update, so it doubles the sum and not the initial state.
                updateState { it * 2 }
                poseEffect("added ${action.n}")
            }
        }
    }

    /**
     * Starts at 10 and adds n on each Add, through a spec with a single state handler.
     */
    private class Machine : StateMachineMviViewModel<Int, Action, Nothing>(initialState = 10) {
        override val spec: FlowReduxBuilder<Int, Action>.() -> Unit = {
            inState<Int> {
                on<Action.Add> { action -> mutate { this + action.n } }
            }
        }
    }

    /**
     * View-model work dispatched to Main runs eagerly on the unconfined test dispatcher, so the
     * JVM needs no Android main looper.
     */
    @Before
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun actionsRunTheirHandlerAndUnknownActionsAreIgnored() = runBlocking {
        val vm = Counter()
        // On Unconfined the collector starts at once and is already waiting before the action is
        // sent, so the effect cannot be missed.
        val effect = launch(Dispatchers.Unconfined) { assertEquals("added 2", vm.sideEffects.first()) }
        vm(Action.Add(2))
        // Unhandled has no handler, so it leaves the state at 6 and posts nothing.
        vm(Action.Unhandled)
        assertEquals(6, vm.state.value)
        withTimeout(1_000) { effect.join() }
    }

    @Test
    fun stateMachineStartsFromInitialStateAndTakesActions() = runBlocking {
        val vm = Machine()
        assertEquals(10, vm.state.value)
        vm.dispatchAction(Action.Add(5))
        // The state machine applies the action asynchronously, so the test waits until 10 + 5
        // appears rather than reading it at once.
        withTimeout(1_000) { vm.state.first { it == 15 } }
        // first returns the Int, so Unit makes the runBlocking result Unit, as a JUnit test method
        // needs.
        Unit
    }
}
