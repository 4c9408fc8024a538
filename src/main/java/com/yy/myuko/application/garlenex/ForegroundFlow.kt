/*
 * Turns a lifecycle owner's state into a Boolean flow that is true while the lifecycle is at least
 * STARTED; the observer is added and removed on the main thread and detached once collection ends.
 */
@file:JvmName("GarlenexTransportConfigExtenderKt")

package com.yy.myuko.application.garlenex

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

internal fun LifecycleOwner.foregroundFlow(): Flow<Boolean> = callbackFlow {
    // This fires on every lifecycle event, so the same value can be sent several times in a row.
    val observer = LifecycleEventObserver { source, _ ->
        trySend(source.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    lifecycle.addObserver(observer)
    trySend(lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    awaitClose { lifecycle.removeObserver(observer) }
}.flowOn(Dispatchers.Main.immediate)
