package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import kotlinx.serialization.Serializable

/**
 * A route with no state. The constructor is private, so this code creates only INSTANCE.
 */
@Serializable
data object CachingEpisodeDetailRouter : NavRouter {
    // Under PUBLICATION, threads that race on the first call may each build a serializer, but
    // every caller gets the first one stored.
    // The serial name is a literal, so renaming the class does not change the encoded form.
    // Equality is decided by type, so a second instance still compares equal.
}
