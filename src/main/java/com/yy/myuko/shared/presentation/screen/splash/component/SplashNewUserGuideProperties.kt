/*
 * Holds the serializable properties of the guide component: the two child nodes that fill its
 * pager and button slots. Equality and hashing are defined over both nodes.
 */
package com.yy.myuko.shared.presentation.screen.splash.component

import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.feature.dynamiclayout.models.ComponentProperties
import kotlinx.serialization.Serializable

/**
 * Properties for New user onboarding guide screen
 */
@Serializable
class SplashNewUserGuideProperties(
    val pagerSlider: ComponentNode,
    val button: ComponentNode
) : ComponentProperties {
    /**
     * Two instances are equal only when both child nodes compare equal, which keeps equals
     * consistent with hashCode.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SplashNewUserGuideProperties) return false

        if (pagerSlider != other.pagerSlider) return false
        if (button != other.button) return false

        return true
    }

    override fun hashCode(): Int {
        var result = pagerSlider.hashCode()
        // Combines the two hashes with the usual multiplier 31, so swapping the slots changes the
        // result.
        result = 31 * result + button.hashCode()
        return result
    }

    /**
     * Shows both slots through their own toString output.
     */
    override fun toString(): String {
        return "SplashNewUserGuideProperties(pagerSlider=$pagerSlider, button=$button)"
    }

}
