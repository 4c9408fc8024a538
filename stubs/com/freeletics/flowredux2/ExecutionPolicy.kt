// Stands in for FlowRedux 2's API (com.freeletics.flowredux2), written from the app's callers.
package com.freeletics.flowredux2

/** How an on<Action> (or collectWhileInState) block handles a new action (or value) while it still runs. */
public enum class ExecutionPolicy {
    /** The running handler is cancelled and the new one starts. */
    CancelPrevious,

    /** Handlers run side by side. */
    Unordered,

    /** Handlers run one after the other, in arrival order. */
    Ordered,
}
