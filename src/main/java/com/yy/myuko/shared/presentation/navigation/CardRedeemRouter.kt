package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * This route also implements RequiresLogin. It holds no state, so the one shared INSTANCE serves
 * every navigation.
 */
@Serializable
data object CardRedeemRouter : NavRouter, RequiresLogin {
    // Built on the first serializer() call. A racing thread may build a spare, but only the first
    // stored serializer is returned.
    // Delegates to the RequiresLogin default, so this route supplies no text of its own.
}
