/*
 * Builds and refreshes a LoadLayoutModifierNode from a LoadLayoutState, two edge sets, an enabled
 * flag and an onTrigger callback. create builds the first node. After that, when a new element
 * compares unequal to the old one, update copies every value into the existing node. It then calls
 * updateEdgeActiveState for each state edge whose active membership changed. equals and hashCode
 * cover all five constructor values.
 */
package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

/**
 * Element connecting a [LoadLayoutModifierNode] to its [LoadLayoutState].
 * [onTrigger] is re-assigned on every node update.
 */
internal class LoadLayoutElement(
    private val state: LoadLayoutState,
    private val activeLodeEdges: Set<LodeEdge>,
    private val autoExpandLodeEdges: Set<LodeEdge>,
    private val enabled: Boolean,
    private val onTrigger: (LodeEdge) -> Boolean,
) : ModifierNodeElement<LoadLayoutModifierNode>() {
    /**
     * Unlike update, creation makes no updateEdgeActiveState calls.
     */
    override fun create(): LoadLayoutModifierNode =
        LoadLayoutModifierNode(
            state,
            activeLodeEdges,
            autoExpandLodeEdges,
            enabled,
            onTrigger,
        )

    override fun update(node: LoadLayoutModifierNode) {
        // The old set is kept so it can be compared with the new one after the field is
        // overwritten.
        val previousActive = node.activeLodeEdges
        node.state = state
        node.enabled = enabled
        node.onTrigger = onTrigger
        // The new active set is assigned before any updateEdgeActiveState call below.
        node.activeLodeEdges = activeLodeEdges
        node.autoExpandLodeEdges = autoExpandLodeEdges
        // Only edges of the state whose "active" membership actually flipped are updated.
        for (edge in state.edges.keys) {
            val wasActive = edge in previousActive
            val nowActive = edge in activeLodeEdges
            // For example, with state edges Top and Bottom and an active set changing from {Top}
            // to {Bottom}, Top gets false and Bottom gets true.
            if (wasActive != nowActive) {
                node.updateEdgeActiveState(edge, nowActive)
            }
        }
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "LoadLayoutModifierNode"
        properties["state"] = state
        properties["activeLodeEdges"] = activeLodeEdges
        properties["enabled"] = enabled
        properties["onTrigger"] = onTrigger
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LoadLayoutElement) return false
        if (state != other.state) return false
        if (activeLodeEdges != other.activeLodeEdges) return false
        if (autoExpandLodeEdges != other.autoExpandLodeEdges) return false
        if (enabled != other.enabled) return false
        // A lambda created anew on each composition compares unequal here, which makes update run
        // again.
        if (onTrigger != other.onTrigger) return false
        return true
    }

    override fun hashCode(): Int {
        // The same five values as equals are mixed with the multiplier 31, so equal elements give
        // equal hashes.
        var result = state.hashCode()
        result = 31 * result + activeLodeEdges.hashCode()
        result = 31 * result + autoExpandLodeEdges.hashCode()
        result = 31 * result + enabled.hashCode()
        result = 31 * result + onTrigger.hashCode()
        return result
    }

    override fun toString(): String =
        "LoadLayoutElement(state=$state, activeLodeEdges=$activeLodeEdges, autoExpandLodeEdges=$autoExpandLodeEdges, enabled=$enabled, onTrigger=$onTrigger)"
}
