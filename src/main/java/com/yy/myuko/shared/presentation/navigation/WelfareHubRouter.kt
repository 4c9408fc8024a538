package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

@Serializable
data object WelfareHubRouter : NavRouter {
    // Only instance. The private constructor and ObjectSerializer, which decodes to INSTANCE, keep
    // it unique.
    // The serial name is the qualified class name. Renaming or moving the class breaks earlier
    // encoded routes.
    // Every instance of this type is equal, so equality does not depend on identity.
}
