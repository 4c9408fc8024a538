package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * Stateless route object. Equality rests only on the type, so every instance stands for the same
 * destination.
 */
@Serializable
data object MsgRouter : NavRouter, RequiresLogin {
    // PUBLICATION mode lets racing first calls each build a serializer. They are equivalent, and
    // one is kept.
    // The serial name is the qualified class name, so moving or renaming the class changes the
    // encoded route.
}
