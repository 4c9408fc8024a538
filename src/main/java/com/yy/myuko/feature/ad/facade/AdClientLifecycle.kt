/*
 * Coordinates ad client startup and teardown behind a mutex and publishes progress as a state
 * flow. initialize records the first accepted config and launches the adapter initializer in the
 * given scope, and callers with an equal config await the same deferred result. shutdown sets
 * ShuttingDown, waits for any started initialization, then releases the adapter, sharing one
 * outcome with every caller.
 */
package com.yy.myuko.feature.ad.facade

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class AdClientLifecycle(
    private val scope: CoroutineScope,
) {
    private val mutableState = MutableStateFlow<AdClientState>(AdClientState.Uninitialized)
    val state: StateFlow<AdClientState> = mutableState.asStateFlow()

    private val mutex = Mutex()
    /**
     * Compared by data-class equality, so a repeat call with equal values joins the existing
     * attempt instead of failing.
     */
    private var acceptedConfig: AdClientConfig? = null
    /**
     * Shared by every caller waiting on the current attempt, and later awaited by shutdown before
     * releasing the adapter.
     */
    private var initializationResult: CompletableDeferred<Result<Unit>>? = null
    /**
     * Created once, so only the first shutdown call runs the release.
     */
    private var shutdownResult: CompletableDeferred<Result<Unit>>? = null

    suspend fun initialize(
        config: AdClientConfig,
        initializeAdapter: suspend () -> Result<Unit>,
    ): Result<Unit> {
        // Set under the lock; the adapter is started only after the lock is released.
        var startInitialization = false
        val result =
            mutex.withLock {
                when (mutableState.value) {
                    // Once shutdown has begun, initialization is refused outright with an
                    // already-completed failure.
                    AdClientState.ShuttingDown, AdClientState.Shutdown -> {
                        completedFailure(AdError.ClientShutdown)
                    }
                    else -> {
                        when (acceptedConfig) {
                            null -> {
                                acceptedConfig = config
                                mutableState.value = AdClientState.Initializing
                                startInitialization = true
                                CompletableDeferred<Result<Unit>>().also { deferred ->
                                    initializationResult = deferred
                                }
                            }
                            // Same config again: after Failed a fresh attempt starts, while in
                            // Initializing or Ready the caller receives the existing deferred.
                            config -> {
                                when (mutableState.value) {
                                    is AdClientState.Failed -> {
                                        mutableState.value = AdClientState.Initializing
                                        startInitialization = true
                                        CompletableDeferred<Result<Unit>>().also { deferred ->
                                            initializationResult = deferred
                                        }
                                    }
                                    else -> checkNotNull(initializationResult)
                                }
                            }
                            else -> completedFailure(AdError.AlreadyInitialized)
                        }
                    }
                }
            }
        if (startInitialization) {
            val deferred = result
            // UNDISPATCHED runs the initializer on the caller's thread until its first suspension,
            // so it starts before initialize reaches await.
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    val result = initializeAdapter()
                    mutableState.compareAndSet(
                        AdClientState.Initializing,
                        if (result.isSuccess) {
                            AdClientState.Ready
                        } else {
                            AdClientState.Failed(toInitializationError(result.exceptionOrNull() ?: IllegalStateException("Ad adapter initialization failed.")))
                        },
                    )
                    deferred.complete(result)
                } catch (error: CancellationException) {
                    // compareAndSet only marks failure while still Initializing, so a concurrent
                    // shutdown's ShuttingDown state is not overwritten.
                    mutableState.compareAndSet(
                        AdClientState.Initializing,
                        AdClientState.Failed(toInitializationError(error)),
                    )
                    deferred.complete(Result.failure(error))
                    throw error
                } catch (error: Throwable) {
                    mutableState.compareAndSet(
                        AdClientState.Initializing,
                        AdClientState.Failed(toInitializationError(error)),
                    )
                    deferred.complete(Result.failure(error))
                }
            }.invokeOnCompletion { cause ->
                if (cause != null && !deferred.isCompleted) {
                    // Completes the deferred if the job ended with a failure before the body did,
                    // so awaiting callers are released.
                    mutableState.compareAndSet(
                        AdClientState.Initializing,
                        AdClientState.Failed(toInitializationError(cause)),
                    )
                    deferred.complete(Result.failure(cause))
                }
            }
        }
        // Every caller, starter or joiner, returns the same Result, including a failure already
        // completed under the lock.
        return result.await()
    }

    /**
     * Ready succeeds, ShuttingDown and Shutdown map to ClientShutdown, and any other state is
     * reported together with the current state.
     */
    fun requireReady(): AdResult<Unit> =
        when (val current = state.value) {
            AdClientState.Ready -> AdResult.Success(Unit)
            AdClientState.ShuttingDown,
            AdClientState.Shutdown,
            -> AdResult.Failure(AdError.ClientShutdown)
            else -> AdResult.Failure(AdError.ClientNotReady(current))
        }

    suspend fun shutdown(releaseAdapter: suspend () -> Unit) {
        // Set under the lock; the release runs only after the lock is released.
        var startShutdown = false
        var previousInitialization: CompletableDeferred<Result<Unit>>? = null
        val deferred =
            mutex.withLock {
                shutdownResult
                    ?: CompletableDeferred<Result<Unit>>().also { created ->
                        shutdownResult = created
                        previousInitialization = initializationResult
                        mutableState.value = AdClientState.ShuttingDown
                        startShutdown = true
                    }
            }
        if (startShutdown) {
            // NonCancellable lets the release and the completion of the shared deferred finish
            // even if this caller is cancelled.
            withContext(NonCancellable) {
                val result = runCatching {
                    // Waits for an in-flight initialization so the adapter is not released while
                    // it is still starting; its failed Result does not throw here.
                    previousInitialization?.await()
                    releaseAdapter()
                }
                // On failure the state stays ShuttingDown, so later initialize calls are still
                // refused.
                if (result.isSuccess) {
                    mutableState.value = AdClientState.Shutdown
                }
                deferred.complete(result)
            }
        }
        // Rethrows the release failure to every shutdown caller.
        deferred.await().getOrThrow()
    }

    private fun completedFailure(error: AdError): CompletableDeferred<Result<Unit>> =
        CompletableDeferred(Result.failure(AdException(error)))

    /**
     * An AdException keeps its own error; anything else becomes Initialization with the message,
     * or an empty message when there is none.
     */
    private fun toInitializationError(error: Throwable): AdError =
        (error as? AdException)?.error
            ?: AdError.Initialization(message = error.message ?: "")
}
