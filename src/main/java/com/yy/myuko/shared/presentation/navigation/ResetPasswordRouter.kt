package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

@Serializable
data object ResetPasswordRouter : NavRouter {
    // Lazy so the serializer is created on first request. Concurrent first calls may each create
    // one, and one is kept.
    // This serial name ties encoded data to this class path. Changing it breaks decoding of
    // earlier encoded routes.
}
