/*
 * Turns lifecycle callbacks into a Boolean flow, where true means the state is at least STARTED.
 */
package com.yy.myuko.api.secure.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

/**
 * 把 [LifecycleOwner] 的生命周期事件转换为前后台 Boolean Flow（STARTED 及以上视为前台）。
 *
 * 观察者的注册与注销在 [dispatcher] 上执行。
 */
internal fun LifecycleOwner.foregroundFlow(dispatcher: CoroutineDispatcher): Flow<Boolean> = callbackFlow {
    // Reads currentState rather than the event, so the value always matches the lifecycle's state.
    val observer = LifecycleEventObserver { source, _ ->
        trySend(source.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    lifecycle.addObserver(observer)
    // Sends the current state at once, so collectors need not wait for an event.
    trySend(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    // The observer is removed when collection ends.
    awaitClose { lifecycle.removeObserver(observer) }
}.flowOn(dispatcher)
