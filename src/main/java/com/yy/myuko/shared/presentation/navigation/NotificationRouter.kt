package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

@Serializable
data object NotificationRouter : NavRouter {
    // INSTANCE is assigned before this lambda can first run, so the serializer never captures
    // null.
}
