package com.yy.myuko.core.ui.foundation.overlay

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState

import com.yy.myuko.core.coroutines.OnceSlot

/**
 * A modality that shows at most one event at a time, backed by a [OnceSlot].
 *
 * Subclasses hold whatever per-kind detail the event needs (callbacks, default flags) and draw it in
 * [Overlay]. The slot owns the lifetime: the overlay is on screen exactly while the slot holds an
 * event, and any dismiss — including the provider leaving composition — clears it.
 */
abstract class OnceOverlay<E : Any> : OverlayProvider {
    /**
     * Each instance owns its slot, so two providers of the same subclass never share an event.
     */
    private val slot = OnceSlot<E>()

    /** The draw hook. Renders while an event is held; [onDismiss] clears the slot. */
    @Composable
    abstract fun Overlay(event: E, onDismiss: () -> Unit)

    /** Offers [event] to the slot and returns the result of the slot send. */
    open fun show(event: E): Boolean = slot.trySend(event)

    /** Clears the event. Normally called by the overlay's own dismiss button. */
    open fun dismiss() {
        slot.dismiss()
    }

    /**
     * The event is collected as state, so the overlay recomposes on each slot change; null means
     * nothing is drawn.
     */
    @Composable
    final override fun Content() {
        val event = slot.current.collectAsState()
        // Clear the slot if this provider leaves composition, so a fresh instance starts empty.
        DisposableEffect(Unit) { onDispose { dismiss() } }
        // Publish presence while an event is shown.
        GlobalOverlayPresenceEffect(present = event.value != null)
        // This calls slot.dismiss directly, so a subclass override of dismiss() does not run when
        // the overlay dismisses itself.
        event.value?.let { held -> Overlay(held) { slot.dismiss() } }
    }
}
