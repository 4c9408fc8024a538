/*
 * Wraps the shimmer policy, the animation flag and two palette colors in a Compose modifier
 * element. Compose builds an ImageShimmerNode from it once, then hands later values to that same
 * node through update. Compose uses equals and hashCode, which cover all four values, to decide
 * whether update runs.
 */
package com.yy.myuko.core.ui.foundation.widgets

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

/** Node element carrying the shimmer policy and its palette colors. */
internal class ImageShimmerElement(
    private val policy: ImageShimmerPolicy,
    private val animationsEnabled: Boolean,
    private val base: Color,
    private val highlight: Color,
) : ModifierNodeElement<ImageShimmerNode>() {
    override fun create() = ImageShimmerNode(policy, animationsEnabled, base, highlight)

    /**
     * Called when a new element is not equal to the previous one, so the existing node takes the
     * new values in place.
     */
    override fun update(node: ImageShimmerNode) {
        node.update(policy, animationsEnabled, base, highlight)
    }

    /**
     * Layout inspection sees only the name and the policy, not the flag or the colors.
     */
    override fun InspectorInfo.inspectableProperties() {
        name = "imageShimmer"
        properties["policy"] = policy
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ImageShimmerElement) return false
        if (policy != other.policy) return false
        if (animationsEnabled != other.animationsEnabled) return false
        if (base != other.base) return false
        if (highlight != other.highlight) return false
        return true
    }

    override fun hashCode(): Int =
        ((policy.hashCode() * 31 + animationsEnabled.hashCode()) * 31 + base.hashCode()) * 31 +
            highlight.hashCode()

    override fun toString(): String =
        "ImageShimmerElement(policy=$policy, animationsEnabled=$animationsEnabled, base=$base, highlight=$highlight)"
}
