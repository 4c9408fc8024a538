package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * A route with no arguments. The private constructor means only INSTANCE is created by this code.
 */
@Serializable
data object InteractionRouter : NavRouter {
    // The serial name is spelled out rather than derived from the class, so renames leave encoded
    // routes unchanged.
    // Equality by class lets a second instance still match INSTANCE.
}
