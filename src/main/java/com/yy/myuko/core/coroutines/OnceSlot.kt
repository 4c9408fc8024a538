package com.yy.myuko.core.coroutines

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds at most one value: [trySend] fills an empty slot and refuses while a value is held,
 * [dismiss] empties it.
 */
class OnceSlot<E : Any> {
    private val held = MutableStateFlow<E?>(null)

    /** The held value, or null when empty. */
    val current: StateFlow<E?> = held.asStateFlow()

    /** Stores [value] if the slot is empty; returns whether it was stored. */
    fun trySend(value: E): Boolean = held.compareAndSet(null, value)

    fun dismiss() {
        held.value = null
    }
}
