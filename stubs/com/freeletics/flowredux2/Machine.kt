// Stands in for FlowRedux 2's API (com.freeletics.flowredux2), written from the app's callers:
// the engine that runs a spec (not public API).
package com.freeletics.flowredux2

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** One level of nesting of a block: a state check (inState, condition) or an identity (untilIdentityChanges). */
internal class Gate(val accepts: (Any) -> Boolean, val identity: ((Any) -> Any?)? = null)

/**
 * A registered block. It is active while the state passes all gates; its work runs from entering
 * until leaving (or until an identity changes). Action blocks get the matching actions in an inbox.
 */
internal class Leaf(
    val gates: List<Gate>,
    val actionClass: KClass<*>?,
    val run: suspend CoroutineScope.(Machine<*, *>, Activation) -> Unit,
) {
    /** The identities the state has for this leaf, or null when the leaf is not active in it. */
    fun keyFor(state: Any): List<Any?>? {
        val key = ArrayList<Any?>(0)
        for (gate in gates) {
            if (!gate.accepts(state)) return null
            gate.identity?.let { key.add(it(state)) }
        }
        return key
    }
}

internal class Activation(val key: List<Any?>, hasInbox: Boolean, private val leaf: Leaf) {
    @Volatile var live = true
    lateinit var job: Job
    val inbox: Channel<Any?>? = if (hasInbox) Channel(Channel.UNLIMITED) else null

    /** Whether [state] is still a state this activation runs in (its block has not been left). */
    fun holds(state: Any): Boolean = leaf.keyFor(state) == key
}

internal class Machine<S : Any, A>(
    private val factory: FactoryInternals<S>,
    initial: S,
    private val leaves: List<Leaf>,
    private val scope: CoroutineScope,
) {
    private val mutableState = MutableStateFlow(initial)
    val state: StateFlow<S> = mutableState
    private val active = arrayOfNulls<Activation>(leaves.size)

    // All bookkeeping runs one operation at a time, in submission order, on whichever thread drains.
    private val queue = ConcurrentLinkedQueue<() -> Unit>()
    private val draining = AtomicBoolean(false)

    private fun serialize(op: () -> Unit) {
        queue.add(op)
        while (draining.compareAndSet(false, true)) {
            try {
                while (true) (queue.poll() ?: break).invoke()
            } finally {
                draining.set(false)
            }
            if (queue.isEmpty()) break
        }
    }

    val current: S get() = mutableState.value

    fun start() {
        log(Logger.Level.Debug, "Start: $current")
        serialize { reconcile() }
    }

    fun dispatch(action: A) {
        serialize {
            log(Logger.Level.Debug, "Action: $action")
            for (i in leaves.indices) {
                val activation = active[i] ?: continue
                if (leaves[i].actionClass?.isInstance(action) == true) activation.inbox?.trySend(action)
            }
        }
    }

    /** Applies change unless the block that made it has left its state meanwhile. */
    fun apply(activation: Activation, change: ChangedState<*>) {
        if (change === ChangedState.NoChange) return
        serialize {
            if (!activation.live) return@serialize
            @Suppress("UNCHECKED_CAST")
            val next = change.reduce(current) as S
            if (next !== current) {
                mutableState.value = next
                factory.lastEmittedState = next
                log(Logger.Level.Debug, "State: $next")
                reconcile()
            }
        }
    }

    /** Stops the blocks the current state has left, then starts those it has entered. */
    private fun reconcile() {
        val s = current
        val started = ArrayList<Job>()
        for (i in leaves.indices) {
            val key = leaves[i].keyFor(s)
            val running = active[i]
            if (running != null && running.key != key) {
                running.live = false
                running.job.cancel()
                running.inbox?.close()
                active[i] = null
            }
            if (key != null && active[i] == null) {
                val leaf = leaves[i]
                val activation = Activation(key, leaf.actionClass != null, leaf)
                activation.job = scope.launch(start = CoroutineStart.LAZY) { leaf.run(this, this@Machine, activation) }
                active[i] = activation
                started.add(activation.job)
            }
        }
        started.forEach { it.start() }
    }

    private fun log(level: Logger.Level, message: String) {
        val logger = factory.logger ?: return
        if (level >= logger.minLevel) logger.log(factory.loggerName, level, message, null)
    }
}
