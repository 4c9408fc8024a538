/*
 * Wraps a wide navigation rail's placement step as a function of Placeable.PlacementScope. The
 * values fixed at construction (item count, measure scope, max-width holder, placeables, vertical
 * arrangement and expanded state) are forwarded to one placement routine.
 */
package app.ui.layout

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.`WideNavigationRailKt$WideNavigationRailLayout$1$2`
import androidx.compose.runtime.State
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import kotlin.jvm.internal.Ref

// 包裹 WideNavigationRailLayout 的放置逻辑，作为 Function1 传递
class WideNavigationRailPlacement(
    val count: Int,
    val measureScope: MeasureScope,
    val maxWidthRef: Ref.ObjectRef<*>,
    val placeables: List<*>,
    val verticalArrangement: Arrangement.Vertical,
    val expandedState: State<*>,
) : Function1<Placeable.PlacementScope, Unit> {
    /**
     * The placement scope p1 is the only argument not fixed at construction, and it goes last in
     * the forwarded call.
     */
    override fun invoke(p1: Placeable.PlacementScope) {
        `WideNavigationRailKt$WideNavigationRailLayout$1$2`.a(
            count,
            measureScope,
            maxWidthRef,
            placeables,
            verticalArrangement,
            expandedState,
            p1,
        )
    }
}
