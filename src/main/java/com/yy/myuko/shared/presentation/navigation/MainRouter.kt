/*
 * Serializable navigation route for the main tab stack, recording which tab opens first.
 */
package com.yy.myuko.shared.presentation.navigation

import com.yy.myuko.core.ui.navigation.NavRouter
import com.yy.myuko.shared.presentation.screen.main.MainPage
import kotlinx.serialization.Serializable

/** Main tab stack, opened on [initialPage]. */
@Serializable
data class MainRouter private constructor(val initialPage: MainPage = MainPage.Home) : NavRouter {
    /**
     * The private constructor leaves these presets as the way code elsewhere gets a route;
     * data-class equality makes a decoded copy equal its preset.
     */
    companion object {
        val Home = MainRouter(MainPage.Home)
        val NewFilm = MainRouter(MainPage.NewFilm)
        val Task = MainRouter(MainPage.Task)
        val Me = MainRouter(MainPage.Me)
    }
}
