// Stands in for FlowRedux 2's API (com.freeletics.flowredux2), written from the app's callers:
// the state views handed to DSL blocks and the state changes they return.
package com.freeletics.flowredux2

/** Read-only view of the state a block was triggered in (receiver of the ...Effect blocks). */
public open class State<out InputState>(public val snapshot: InputState)

/**
 * Receiver of on, onEnter and collectWhileInState blocks: snapshot is the state when the block
 * was triggered; override, mutate and noChange describe the change, applied to the then current state.
 */
public class ChangeableState<InputState>(snapshot: InputState) : State<InputState>(snapshot) {
    /** Moves the machine to the state the reducer returns. */
    public fun <S> override(reducer: InputState.(InputState) -> S): ChangedState<S> =
        ChangedState { current ->
            @Suppress("UNCHECKED_CAST")
            val input = current as InputState
            reducer(input, input)
        }

    /** Replaces the current state (still of the block's sub-type) with the reducer's copy. */
    public fun mutate(reducer: InputState.(InputState) -> InputState): ChangedState<InputState> =
        ChangedState { current ->
            @Suppress("UNCHECKED_CAST")
            val input = current as InputState
            reducer(input, input)
        }

    /** Leaves the state as it is. */
    public fun <S> noChange(): ChangedState<S> = ChangedState.NoChange
}

/** A state change returned by a DSL block; the machine applies it to its current state. */
public open class ChangedState<out S> internal constructor(internal val reduce: (Any) -> Any?) {
    internal object NoChange : ChangedState<Nothing>({ it })
}
