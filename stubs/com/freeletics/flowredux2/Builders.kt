// Stands in for FlowRedux 2's API (com.freeletics.flowredux2), written from the app's callers:
// the spec DSL (inState, condition, untilIdentityChanges and the blocks registered in them).
package com.freeletics.flowredux2

import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.launch

public class FlowReduxBuilder<S : Any, A> internal constructor(private val leaves: MutableList<Leaf>) {
    /** Blocks that are active while the state is a SubState. */
    public inline fun <reified SubState : S> inState(noinline block: InStateBuilder<SubState, S, A>.() -> Unit) {
        flowReduxInState(SubState::class, block)
    }

    @PublishedApi
    internal fun <SubState : S> flowReduxInState(type: KClass<SubState>, block: InStateBuilder<SubState, S, A>.() -> Unit) {
        InStateBuilder<SubState, S, A>(leaves, listOf(Gate({ type.isInstance(it) }))).block()
    }
}

public abstract class BaseBuilder<InputState : S, S : Any, A> internal constructor(
    private val leaves: MutableList<Leaf>,
    private val gates: List<Gate>,
) {
    /** Handles each dispatched SubAction while in this state. */
    public inline fun <reified SubAction : A> on(
        executionPolicy: ExecutionPolicy = ExecutionPolicy.CancelPrevious,
        noinline handler: suspend ChangeableState<InputState>.(SubAction) -> ChangedState<S>,
    ) {
        flowReduxOnAction<SubAction>(SubAction::class, executionPolicy) { state, action -> handler(state, action) }
    }

    /** on with the state and the action as the handler's two parameters. */
    @JvmName("onStateAction")
    public inline fun <reified SubAction : A> on(
        executionPolicy: ExecutionPolicy = ExecutionPolicy.CancelPrevious,
        @Suppress("UNUSED_PARAMETER") stateFirst: Unit = Unit,
        noinline handler: suspend (ChangeableState<InputState>, SubAction) -> ChangedState<S>,
    ) {
        flowReduxOnAction(SubAction::class, executionPolicy, handler)
    }

    /** on with the state and the action as the handler's two parameters, the change type inferred. */
    @JvmName("onStateActionTyped")
    public inline fun <reified SubAction : A, R : ChangedState<S>> on(
        policy: ExecutionPolicy = ExecutionPolicy.CancelPrevious,
        noinline handler: suspend (ChangeableState<InputState>, SubAction) -> R,
    ) {
        flowReduxOnAction(SubAction::class, policy, handler)
    }

    @PublishedApi
    internal fun <SubAction : A> flowReduxOnAction(
        type: KClass<*>,
        policy: ExecutionPolicy,
        handler: suspend (ChangeableState<InputState>, SubAction) -> ChangedState<S>,
    ) {
        leaves += Leaf(gates, type) { machine, activation ->
            @Suppress("UNCHECKED_CAST")
            activation.inbox!!.consumeAsFlow().runWith(policy) { action ->
                machine.apply(activation, handler(ChangeableState(machine.current as InputState), action as SubAction))
            }
        }
    }

    /** An effect for each dispatched SubAction while in this state. */
    public inline fun <reified SubAction : A> onActionEffect(
        executionPolicy: ExecutionPolicy = ExecutionPolicy.CancelPrevious,
        noinline handler: suspend State<InputState>.(SubAction) -> Unit,
    ) {
        flowReduxOnAction<SubAction>(SubAction::class, executionPolicy) { state, action ->
            handler(state, action)
            state.noChange()
        }
    }

    /** Runs when this state is entered; cancelled when it is left. */
    public fun onEnter(handler: suspend ChangeableState<InputState>.(ChangeableState<InputState>) -> ChangedState<S>) {
        whileInState { machine, activation ->
            val state = ChangeableState(machine.flowReduxCurrentAs<InputState>())
            machine.apply(activation, handler(state, state))
        }
    }

    /** An effect run when this state is entered; cancelled when it is left. */
    public fun onEnterEffect(handler: suspend State<InputState>.(InputState) -> Unit) {
        whileInState { machine, _ ->
            val snapshot = machine.flowReduxCurrentAs<InputState>()
            handler(State(snapshot), snapshot)
        }
    }

    /** Collects flow while in this state; each value may change the state. */
    public fun <T> collectWhileInState(
        flow: Flow<T>,
        executionPolicy: ExecutionPolicy = ExecutionPolicy.Ordered,
        handler: suspend ChangeableState<InputState>.(T) -> ChangedState<S>,
    ) {
        collect({ flow }, executionPolicy) { machine, activation, value ->
            // A value that arrives after the state has left this block is dropped, as its collection ends there.
            val current = machine.current
            if (activation.holds(current)) machine.apply(activation, handler(ChangeableState(current as InputState), value))
        }
    }

    /** collectWhileInState with the state and the value as the handler's two parameters. */
    @JvmName("collectWhileInStateStateValue")
    public fun <T> collectWhileInState(
        flow: Flow<T>,
        executionPolicy: ExecutionPolicy = ExecutionPolicy.Ordered,
        @Suppress("UNUSED_PARAMETER") stateFirst: Unit = Unit,
        handler: suspend (ChangeableState<InputState>, T) -> ChangedState<S>,
    ) {
        collectWhileInState(flow, executionPolicy) { value -> handler(this, value) }
    }

    /** Collects the flow built from the state on entry while in this state. */
    public fun <T> collectWhileInState(
        flowBuilder: (InputState) -> Flow<T>,
        executionPolicy: ExecutionPolicy = ExecutionPolicy.Ordered,
        handler: suspend ChangeableState<InputState>.(T) -> ChangedState<S>,
    ) {
        collect(flowBuilder, executionPolicy) { machine, activation, value ->
            // A value that arrives after the state has left this block is dropped, as its collection ends there.
            val current = machine.current
            if (activation.holds(current)) machine.apply(activation, handler(ChangeableState(current as InputState), value))
        }
    }

    /** An effect for each value of flow while in this state. */
    public fun <T> collectWhileInStateEffect(
        flow: Flow<T>,
        executionPolicy: ExecutionPolicy = ExecutionPolicy.Ordered,
        handler: suspend State<InputState>.(T) -> Unit,
    ) {
        collect({ flow }, executionPolicy) { machine, _, value -> handler(State(machine.flowReduxCurrentAs()), value) }
    }

    /** An effect for each value of the flow built from the state on entry, while in this state. */
    public fun <T> collectWhileInStateEffect(
        flowBuilder: (InputState) -> Flow<T>,
        executionPolicy: ExecutionPolicy = ExecutionPolicy.Ordered,
        handler: suspend State<InputState>.(T) -> Unit,
    ) {
        collect(flowBuilder, executionPolicy) { machine, _, value -> handler(State(machine.flowReduxCurrentAs()), value) }
    }

    /** Blocks that are active only while condition holds (checked on every state change). */
    public fun condition(condition: (InputState) -> Boolean, block: ConditionBuilder<InputState, S, A>.() -> Unit) {
        @Suppress("UNCHECKED_CAST")
        ConditionBuilder<InputState, S, A>(leaves, gates + Gate({ condition(it as InputState) })).block()
    }

    /** Blocks that restart (cancelled, then entered again) whenever identity of the state changes. */
    public fun untilIdentityChanges(identity: (InputState) -> Any?, block: IdentityBuilder<InputState, S, A>.() -> Unit) {
        @Suppress("UNCHECKED_CAST")
        IdentityBuilder<InputState, S, A>(leaves, gates + Gate({ true }, { identity(it as InputState) })).block()
    }

    /**
     * On entering this state, launches the machine that stateMachineFactoryBuilder makes, forwards
     * the actions that actionMapper maps (null: not forwarded) and hands each of its states to
     * stateMapper; the machine stops when this state is left.
     */
    public fun <SubState : Any, SubAction> onEnterStartStateMachine(
        stateMachineFactoryBuilder: State<InputState>.(State<InputState>) -> FlowReduxStateMachineFactory<SubState, SubAction>,
        actionMapper: (A) -> SubAction?,
        stateMapper: suspend ChangeableState<InputState>.(SubState) -> ChangedState<S>,
    ) {
        leaves += Leaf(gates, Any::class) { machine, activation ->
            val entered = State(machine.flowReduxCurrentAs<InputState>())
            val child = stateMachineFactoryBuilder(entered, entered).launchIn(this)
            launch {
                @Suppress("UNCHECKED_CAST")
                for (action in activation.inbox!!) actionMapper(action as A)?.let { child.dispatchAction(it) }
            }
            child.state.collect { childState ->
                machine.apply(activation, stateMapper(ChangeableState(machine.flowReduxCurrentAs()), childState))
            }
        }
    }

    /** onEnterStartStateMachine with the state and the child's state as onChanged's two parameters. */
    @JvmName("onEnterStartStateMachineStateChild")
    public fun <SubState : Any, SubAction> onEnterStartStateMachine(
        mapState: State<InputState>.(State<InputState>) -> FlowReduxStateMachineFactory<SubState, SubAction>,
        toMachineAction: (A) -> SubAction?,
        @Suppress("UNUSED_PARAMETER") stateFirst: Unit = Unit,
        onChanged: suspend (ChangeableState<InputState>, SubState) -> ChangedState<S>,
    ) {
        onEnterStartStateMachine(mapState, toMachineAction) { childState -> onChanged(this, childState) }
    }

    private fun whileInState(run: suspend CoroutineScope.(Machine<*, *>, Activation) -> Unit) {
        leaves += Leaf(gates, null, run)
    }

    private fun <T> collect(
        flowBuilder: (InputState) -> Flow<T>,
        policy: ExecutionPolicy,
        handle: suspend (Machine<*, *>, Activation, T) -> Unit,
    ) {
        whileInState { machine, activation ->
            flowBuilder(machine.flowReduxCurrentAs()).runWith(policy) { handle(machine, activation, it) }
        }
    }
}

public class InStateBuilder<InputState : S, S : Any, A> internal constructor(
    leaves: MutableList<Leaf>,
    gates: List<Gate>,
) : BaseBuilder<InputState, S, A>(leaves, gates)

public class ConditionBuilder<InputState : S, S : Any, A> internal constructor(
    leaves: MutableList<Leaf>,
    gates: List<Gate>,
) : BaseBuilder<InputState, S, A>(leaves, gates)

public class IdentityBuilder<InputState : S, S : Any, A> internal constructor(
    leaves: MutableList<Leaf>,
    gates: List<Gate>,
) : BaseBuilder<InputState, S, A>(leaves, gates)

@Suppress("UNCHECKED_CAST")
internal fun <T> Machine<*, *>.flowReduxCurrentAs(): T = current as T

/** Collects this flow in the caller's scope, handling values as policy says. */
internal suspend fun <T> Flow<T>.runWith(policy: ExecutionPolicy, handle: suspend (T) -> Unit) {
    when (policy) {
        ExecutionPolicy.CancelPrevious -> collectLatest { handle(it) }
        ExecutionPolicy.Ordered -> collect { handle(it) }
        ExecutionPolicy.Unordered -> coroutineScope { collect { value -> launch { handle(value) } } }
    }
}
