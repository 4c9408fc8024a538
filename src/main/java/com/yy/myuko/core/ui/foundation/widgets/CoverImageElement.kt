/*
 * Carries every drawing parameter for a cover image. Compose builds one CoverImageNode from it,
 * and on recomposition passes each unequal element to that same node, which reads all its state
 * from the newest element.
 */
package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

// Data-class equality covers every param, so an unchanged element never re-updates its node.
@Suppress("ktlint:standard:function-signature")
data class CoverImageElement(
    val controller: CoverImageController,
    val painter: Painter,
    val alignment: Alignment,
    val contentScale: ContentScale,
    val alpha: Float,
    val colorFilter: ColorFilter?,
    val shimmerAllowed: Boolean,
    val shimmerPolicy: ImageShimmerPolicy,
    val animationsEnabled: Boolean,
    val shimmerBase: Color,
    val shimmerHighlight: Color,
) : ModifierNodeElement<CoverImageNode>() {
    /**
     * The node keeps this element and reads the controller and drawing options from it.
     */
    override fun create(): CoverImageNode = CoverImageNode(this)

    override fun update(node: CoverImageNode) {
        // The node compares this element with its previous one to decide whether to restart
        // observation, the sweep or the ticker.
        node.update(this)
    }

    override fun InspectorInfo.inspectableProperties() {
        // Only the name is reported; no parameter values are added to the inspector.
        name = "coverImage"
    }
}
