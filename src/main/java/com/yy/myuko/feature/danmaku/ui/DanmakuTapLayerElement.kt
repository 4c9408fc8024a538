/*
 * Creates and refreshes a DanmakuTapLayerNode that holds a gesture target and a tap callback.
 * Compose calls update only when a new element is not equal to the old one.
 */
package com.yy.myuko.feature.danmaku.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

private class DanmakuTapLayerElement(
    private val state: DanmakuGestureTarget,
    private val onTap: (DanmakuHitTarget, Offset) -> Unit,
) : ModifierNodeElement<DanmakuTapLayerNode>() {
    override fun create(): DanmakuTapLayerNode = DanmakuTapLayerNode(state, onTap)

    override fun update(node: DanmakuTapLayerNode) {
        // The node is reset before the new target is stored, so nothing tied to the old instance
        // carries over.
        if (node.state !== state) {
            node.reset()
        }
        node.state = state
        node.onTap = onTap
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "danmakuTapLayer"
    }

    /**
     * Both fields are compared by identity, so a lambda recreated on every pass makes the elements
     * unequal and triggers update.
     */
    override fun equals(other: Any?): Boolean {
        return other is DanmakuTapLayerElement &&
            other.state === state &&
            other.onTap === onTap
    }

    override fun hashCode(): Int = 31 * state.hashCode() + onTap.hashCode()
}

/** The tap layer over the danmaku of [state]: a tap on a danmaku reports it to [onTap]. */
fun danmakuTapLayer(
    modifier: Modifier,
    state: DanmakuGestureTarget,
    onTap: (DanmakuHitTarget, Offset) -> Unit,
): Modifier = modifier.then(DanmakuTapLayerElement(state, onTap))
