package com.yy.myuko.core.ui.foundation.viewmodel

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewModelScope
import co.touchlab.kermit.Logger
import com.yy.myuko.core.platform.logger
import com.yy.myuko.core.system.HasBackgroundScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlin.reflect.KClass
import kotlin.reflect.typeOf

/**
 * Action handlers of a view model, keyed by the action's class.
 */
class ActionHandlers<A> {
    @PublishedApi
    internal val handlers = HashMap<KClass<*>, suspend (Nothing) -> Unit>()

    fun <T : A> put(type: KClass<T & Any>, handler: suspend (T) -> Unit) {
        handlers[type] = handler
    }

    inline fun <reified T : A> put(noinline handler: suspend (T) -> Unit) {
        handlers[typeOf<T>().classifier as KClass<*>] = handler
    }

    operator fun <T : A> set(type: KClass<T & Any>, handler: suspend (T) -> Unit) = put(type, handler)

    @Suppress("UNCHECKED_CAST")
    internal fun find(action: Any): (suspend (Any) -> Unit)? = handlers[action::class] as (suspend (Any) -> Unit)?
}

/**
 * MVI view model: one [state] flow, actions handled by [actionHandlers], one-off [sideEffects].
 *
 * [initialState] is read when [state] is first used, so a subclass may override it with a
 * property of its own.
 */
abstract class AbsMviViewModel<S, A, E>(
    initialState: S? = null,
    loggerTag: String? = null,
) : ViewModel(), HasBackgroundScope {
    private val givenInitialState = initialState

    open val initialState: S
        get() = givenInitialState ?: error("${this::class.simpleName}: no initial state")

    val logger: Logger by lazy { logger(loggerTag ?: this::class.simpleName ?: "ViewModel") }

    private val mutableState by lazy { MutableStateFlow(this.initialState) }

    open val state: StateFlow<S>
        get() = mutableState.asStateFlow()

    /** Effects posted while nobody collects are dropped; see [awaitSubscription]. */
    private val mutableSideEffects = MutableSharedFlow<E>(extraBufferCapacity = 64)

    val sideEffects: SharedFlow<E> = mutableSideEffects.asSharedFlow()

    val sideEffectSubscriptionCount: StateFlow<Int> = mutableSideEffects.subscriptionCount

    val actionHandlers = ActionHandlers<A>()

    /** Scope for work off the main thread, cancelled with the view model. */
    override val backgroundScope: CoroutineScope by lazy { viewModelScope + Dispatchers.IO }

    inline fun <reified T : A> onAction(noinline handler: suspend (T) -> Unit) = actionHandlers.put(handler)

    /** Like [onAction]; the handler sees the action both as `this` and as its parameter. */
    inline fun <reified T : A> action(noinline handler: suspend T.(T) -> Unit) = actionHandlers.put<T> { it.handler(it) }

    /** Runs the handler registered for the action's class; actions without one are ignored. */
    open fun dispatchAction(action: A) {
        val handler = action?.let { actionHandlers.find(it) } ?: return
        viewModelScope.launch { handler(action) }
    }

    operator fun invoke(action: A) = dispatchAction(action)

    /** Replaces the state with the reducer's result; the reducer sees the state as `this` and `it`. */
    open fun updateState(reducer: S.(S) -> S) {
        mutableState.update { it.reducer(it) }
    }

    fun poseEffect(effect: E) {
        mutableSideEffects.tryEmit(effect)
    }

    suspend fun emitEffect(effect: E) {
        mutableSideEffects.emit(effect)
    }

    /** Suspends until someone collects [sideEffects]. */
    suspend fun awaitSubscription() {
        sideEffectSubscriptionCount.first { it > 0 }
    }
}

/**
 * MVVM view model: state and one-off effects, with methods instead of actions.
 */
abstract class AbsMvvmViewModel<S, E>(
    initialState: S? = null,
    loggerTag: String? = null,
) : AbsMviViewModel<S, Any, E>(initialState, loggerTag)

@Composable
fun <S> AbsMviViewModel<S, *, *>.stateCollectAsStateWithLifecycle(): State<S> = state.collectAsStateWithLifecycle()

@JvmName("stateCollectAsStateWithLifecycleOf")
@Composable
fun <S> stateCollectAsStateWithLifecycle(viewModel: AbsMviViewModel<S, *, *>): State<S> =
    viewModel.stateCollectAsStateWithLifecycle()

/** Collects [AbsMviViewModel.sideEffects] while in composition. */
@Composable
fun <E> AbsMviViewModel<*, *, E>.collectSideEffects(onEffect: suspend (E) -> Unit) {
    val latest = rememberUpdatedState(onEffect)
    LaunchedEffect(this) {
        sideEffects.collect { latest.value(it) }
    }
}
