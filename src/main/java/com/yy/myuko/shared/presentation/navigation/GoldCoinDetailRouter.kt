package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * A login-gated route with no fields. The constructor is private, so this code creates only
 * INSTANCE.
 */
@Serializable
data object GoldCoinDetailRouter : NavRouter, RequiresLogin {
    // Created on the first serializer() call and reused afterwards. If first calls race, only one
    // result is kept.
    // Falls back to the RequiresLogin default message.
    // The same value for every instance, as equals requires.
}
