// Stands in for FlowRedux 2's API (com.freeletics.flowredux2), written from the app's callers:
// a factory holds the initial state and the spec, and launches running state machines.
package com.freeletics.flowredux2

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

public abstract class FlowReduxStateMachineFactory<S : Any, A> {
    // One obscurely named holder, so that no member of a subclass hides or is hidden by ours.
    internal val flowReduxFactoryInternals = FactoryInternals<S>()

    /** Adds the blocks of specBlock to this factory's spec. */
    public fun spec(specBlock: FlowReduxBuilder<S, A>.() -> Unit) {
        FlowReduxBuilder<S, A>(flowReduxFactoryInternals.leaves).specBlock()
    }

    /** Installs a logger that sees the actions and states of machines launched from now on. */
    public fun installLogger(logger: Logger, name: String = this::class.simpleName ?: "FlowRedux") {
        flowReduxFactoryInternals.logger = logger
        flowReduxFactoryInternals.loggerName = name
    }

    /** Starts a state machine that runs until scope is cancelled. */
    public fun launchIn(scope: CoroutineScope): FlowReduxStateMachine<StateFlow<S>, A> {
        val internals = flowReduxFactoryInternals
        val init = checkNotNull(internals.initialState) { "initializeWith must be called before launchIn" }
        val start = internals.lastEmittedState?.takeIf { internals.reuseLastEmittedState } ?: init()
        val machine = Machine<S, A>(internals, start, internals.leaves.toList(), scope)
        machine.start()
        return FlowReduxStateMachine(machine.state, machine::dispatch)
    }
}

/** Sets the state that launched machines start in (by default the last state of a previous launch). */
public fun <S : Any, A> FlowReduxStateMachineFactory<S, A>.initializeWith(
    reuseLastEmittedStateOnLaunch: Boolean = true,
    initialState: () -> S,
) {
    flowReduxFactoryInternals.initialState = initialState
    flowReduxFactoryInternals.reuseLastEmittedState = reuseLastEmittedStateOnLaunch
    flowReduxFactoryInternals.lastEmittedState = null
}

internal class FactoryInternals<S : Any> {
    var initialState: (() -> S)? = null
    var reuseLastEmittedState = true
    @Volatile var lastEmittedState: S? = null
    val leaves = mutableListOf<Leaf>()
    var logger: Logger? = null
    var loggerName: String = ""
}

/** A running state machine: its current state and the way in for actions. */
public class FlowReduxStateMachine<S, A> internal constructor(
    public val state: S,
    public val dispatchAction: (A) -> Unit,
) {
    public suspend fun dispatch(action: A) {
        dispatchAction(action)
    }
}
