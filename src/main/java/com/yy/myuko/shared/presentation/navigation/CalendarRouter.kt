package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * A route with no arguments. Only INSTANCE is built here, because the constructor is private.
 */
@Serializable
data object CalendarRouter : NavRouter {
    // The lambda reads INSTANCE only on the first getValue, after static setup, so it never
    // captures null.
    // Every CalendarRouter compares equal, which keeps the constant hash consistent.
}
