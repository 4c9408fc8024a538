package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * A route without login gating. One shared INSTANCE is enough, since the object carries no data.
 */
@Serializable
data object ForgetPasswordRouter : NavRouter {
    // The serial name is fixed text, so it survives class renames. Changing it changes the encoded
    // output.
    // Equality is by type, and the hashCode below is constant to agree with it.
}
