package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * A shared route object with no fields and no login requirement.
 */
@Serializable
data object InviteRouter : NavRouter {
    // A race on first use may build extra serializers, but all callers get the first one stored.
    // Checks the type only, which pairs with the constant hashCode.
}
