package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

@Serializable
data object BindingEmailRouter : NavRouter {
    // The serializer is created lazily. Under PUBLICATION, racing first calls may each build one,
    // but every caller ends up with the same stored instance.
    // The fixed serial name does not follow the class if it is moved or renamed. Decoding
    // returns INSTANCE.
    // Any BindingEmailRouter equals any other, which is consistent with the constant hashCode.
}
