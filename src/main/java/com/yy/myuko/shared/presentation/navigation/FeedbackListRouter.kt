package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * A route with no arguments and no login gate, unlike the routes that implement RequiresLogin.
 */
@Serializable
data object FeedbackListRouter : NavRouter {
    // Concurrent first calls may each construct a serializer, yet all of them receive the same
    // stored one.
    // Equal to any FeedbackListRouter, not only to INSTANCE.
}
