/*
 * Layout modifier node that wraps the child's measurement in a trace section named from name plus
 * suffix. The section is opened only when the shared backend reports enabled, and the child keeps
 * its own size and is placed at the origin.
 */
package com.yy.myuko.shared.presentation.screen.main.home

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.node.LayoutModifierNode
import androidx.compose.ui.unit.Constraints

/** 测量段 Modifier.Node：后端启用时把子项测量包进一段 trace。 */
class HomeTraceMeasureNode(
    var name: String,
    var suffix: String?,
) : Modifier.Node(),
    LayoutModifierNode {
    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints,
    ): MeasureResult {
        val backend = homeTraceBackend
        // Backend and enabled are read once, so end() pairs with begin() even if the global
        // backend changes during measurement.
        val enabled = backend.enabled()
        if (enabled) backend.begin(homeTraceSectionName(name, suffix))
        val placeable =
            try {
                measurable.measure(constraints)
            } finally {
                // Runs even if measure throws, so an opened section is always closed.
                if (enabled) backend.end()
            }
        return layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }
}
