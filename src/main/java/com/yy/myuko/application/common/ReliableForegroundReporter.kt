/*
 * Turns a lifecycle owner's started state into a flow of booleans and uses it to run a suspend
 * task on foreground entries. The task runs until it returns true or the attempt cap is used up.
 * foregroundFlow registers an observer and also emits the current state.
 * launchReliableOnForeground collects that flow and skips repeated values. Its attempt counter and
 * delivered flag live only inside the launched job.
 */
package com.yy.myuko.application.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named

val AnticrackReportScopeQualifier: StringQualifier = named("anticrackReportScope")

fun foregroundFlow(
    owner: LifecycleOwner,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
): Flow<Boolean> = callbackFlow {
    val observer = LifecycleEventObserver { source, _ ->
        trySend(source.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    }
    owner.lifecycle.addObserver(observer)
    // Emitting the current state at once lets a collector act immediately, without waiting for the
    // next lifecycle event.
    trySend(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
    // The observer is removed when collection ends, so the lifecycle stops calling into a closed
    // flow.
    awaitClose { owner.lifecycle.removeObserver(observer) }
}.flowOn(mainDispatcher)

fun CoroutineScope.launchReliableOnForeground(
    owner: LifecycleOwner,
    maxForegroundAttempts: Int = 5,
    mainDispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    onError: (Throwable) -> Unit = {},
    block: suspend () -> Boolean,
): Job = launch {
    var attemptsInForeground = 0
    var delivered = false
    // distinctUntilChanged means STARTED then RESUMED, both true, counts as one entry. With the
    // default cap of 5, five false-to-true entries that each return false use up the cap, and a
    // sixth entry is ignored.
    foregroundFlow(owner, mainDispatcher)
        .distinctUntilChanged()
        .collect { isForeground ->
            // 仅在前台时执行 block，直到成功或达到尝试次数上限
            if (!isForeground || delivered || attemptsInForeground >= maxForegroundAttempts) return@collect
            // The count rises before block runs, so a throwing attempt still uses up one of the
            // tries.
            attemptsInForeground++
            try {
                if (block()) delivered = true
            } catch (e: CancellationException) {
                // Rethrowing lets cancelling the job end collection instead of reporting
                // cancellation to onError.
                throw e
            } catch (t: Throwable) {
                onError(t)
            }
        }
}
