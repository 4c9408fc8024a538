package com.yy.myuko.core.ui.foundation.viewmodel

import androidx.lifecycle.viewModelScope
import com.freeletics.flowredux2.FlowReduxBuilder
import com.freeletics.flowredux2.FlowReduxStateMachine
import com.freeletics.flowredux2.FlowReduxStateMachineFactory
import com.freeletics.flowredux2.initializeWith
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.plus

/**
 * MVI view model whose state runs on a FlowRedux state machine: [initialize] sets the machine's
 * initial state (by default [initialState]), [spec] describes it, and actions go to the machine.
 * The machine is launched in [viewModelScope] on [stateMachineDispatcher] when first used.
 */
abstract class StateMachineMviViewModel<S : Any, A : Any, E>(
    initialState: S? = null,
    loggerTag: String? = null,
) : AbsMviViewModel<S, A, E>(initialState, loggerTag) {

    open val initialize: (FlowReduxStateMachineFactory<S, A>.() -> Unit)? = null

    abstract val spec: FlowReduxBuilder<S, A>.() -> Unit

    open val stateMachineDispatcher: CoroutineDispatcher
        get() = Dispatchers.Main.immediate

    private inner class Factory : FlowReduxStateMachineFactory<S, A>() {
        init {
            val init = this@StateMachineMviViewModel.initialize
            if (init != null) init() else initializeWith { this@StateMachineMviViewModel.initialState }
            spec(this@StateMachineMviViewModel.spec)
        }
    }

    private val machine: FlowReduxStateMachine<StateFlow<S>, A> by lazy {
        Factory().launchIn(viewModelScope + stateMachineDispatcher)
    }

    override val state: StateFlow<S>
        get() = machine.state

    override fun dispatchAction(action: A) {
        machine.dispatchAction(action)
    }
}
