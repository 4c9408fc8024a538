// Stands in for FlowRedux 2's API (com.freeletics.flowredux2), written from the app's callers.
package com.freeletics.flowredux2

/** Receives what a state machine does (actions, state changes), from minLevel up. */
public interface Logger {
    public val minLevel: Level

    public fun log(tag: String, level: Level, message: String?, throwable: Throwable?)

    public enum class Level { Verbose, Debug, Info, Warn, Error }
}
