/*
 * Checks how app page keys map to routes and how those routes are opened. The map is
 * `appPageRouter`. The open path is `navigateToAppPageRoute` through `MyukoNavigator`, which sets
 * single-top and pop-up options from what is on top of the stack. It also checks that template
 * actions dispatched through `NavigatorTemplateActionHost` land on the expected routes.
 * `StackEngine` keeps a plain list as the back stack and records each navigate call with its
 * options, so tests can read both the resulting stack and the options used.
 */
package com.yy.myuko.shared.presentation.navigation

import androidx.compose.ui.platform.UriHandler
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import com.yy.myuko.core.ui.navigation.NavOptions
import com.yy.myuko.core.ui.navigation.NavRouter
import com.yy.myuko.core.ui.navigation.NavigatorEngine
import com.yy.myuko.core.ui.navigation.PopUpToTarget
import com.yy.myuko.core.ui.foundation.widgets.toast.Toaster
import com.yy.myuko.feature.dynamiclayout.action.TemplateAction
import com.yy.myuko.shared.domain.link.ExternalLinkGate
import com.yy.myuko.shared.domain.link.LinkSource
import com.yy.myuko.shared.presentation.link.ExternalLinkOpener
import com.yy.myuko.shared.presentation.widget.dynamic.action.dispatchTemplateAction
import kotlinx.serialization.json.Json
import kotlin.reflect.KClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AppPageRoutingTest {
    /** A back stack of routes; navigate records its options and pushes. */
    private class StackEngine(vararg routes: NavRouter) : NavigatorEngine {
        /**
         * Last element is the top of the back stack.
         */
        val stack = routes.toMutableList()
        /**
         * Each navigate call in order, with the options the navigator chose.
         */
        val calls = mutableListOf<Pair<NavRouter, NavOptions>>()
        override fun setNavController(navController: NavHostController) = Unit
        override fun navigate(route: NavRouter, options: NavOptions) {
            calls += route to options
            stack += route
        }
        /**
         * Reports success only when something was popped.
         */
        override fun navigateUp(): Boolean = stack.removeLastOrNull() != null
        override fun popBackStack() { stack.removeLastOrNull() }
        /**
         * Compares only the route's class, not its arguments.
         */
        override fun isTopRoute(type: KClass<out NavRouter>): Boolean = stack.lastOrNull()?.let { type.isInstance(it) } == true
        @Suppress("UNCHECKED_CAST")
        override fun <T : NavRouter> findLastRoute(type: KClass<T>): T? = stack.lastOrNull { type.isInstance(it) } as T?
        override fun countRoutes(type: KClass<out NavRouter>): Int = stack.count { type.isInstance(it) }
        /**
         * Ignores the entry and only checks that more than one route is stacked.
         */
        override fun hasPageBelow(entry: NavBackStackEntry): Boolean = stack.size > 1
    }

    @Test
    fun pageKeysMapToTheirRoutesAndUnknownKeysToNothing() {
        assertEquals(MainRouter.Task, appPageRouter("task", emptyMap()))
        // The `categoryId` param becomes the films route argument.
        assertEquals(FilmsRouter("42"), appPageRouter("films", mapOf("categoryId" to "42")))
        // A missing `categoryId` gives an empty one, not a null route.
        assertEquals(FilmsRouter(""), appPageRouter("films", emptyMap()))
        assertEquals(SkinStoreRouter(), appPageRouter("skin_store", emptyMap()))
        // An unknown key maps to no route.
        assertNull(appPageRouter("nowhere", emptyMap()))
    }

    @Test
    fun externalPagesOpenSingleTopUnlessTheSameKindWithOtherArgumentsIsOnTop() {
        // Films with argument "1" is on top.
        val engine = StackEngine(MainRouter.Home, FilmsRouter("1"))
        val navigator = MyukoNavigator(engine)

        // Films is on top but with other arguments, so the route is pushed as a new entry, not
        // single-top.
        navigateToAppPageRoute(navigator, FilmsRouter("2"))
        assertEquals(false, engine.calls.last().second.launchSingleTop)

        // Now the same Films("2") is on top, since the engine pushed it, so this open is
        // single-top.
        navigateToAppPageRoute(navigator, FilmsRouter("2"))
        assertEquals(true, engine.calls.last().second.launchSingleTop)
    }

    @Test
    fun mainPagesRestartTheMainStackAndTheSkinStoreIsAlwaysSingleTop() {
        // A main route at the bottom and a history page above it.
        val engine = StackEngine(MainRouter.Home, HistoryRouter)
        val navigator = MyukoNavigator(engine)

        navigateToAppPageRoute(navigator, MainRouter.Task)
        val (route, options) = engine.calls.last()
        assertEquals(MainRouter.Task, route)
        // The main stack is cleared up to and including any `MainRouter`, without saving its
        // state.
        assertEquals(PopUpToTarget.Class(MainRouter::class, inclusive = true, saveState = false), options.popUpTo)

        navigateToAppPageRoute(navigator, SkinStoreRouter("cosmetic", "danmaku_skin"))
        navigateToAppPageRoute(navigator, SkinStoreRouter())
        // After a skin store route with arguments is on top, one without arguments still opens
        // single-top.
        assertEquals(true, engine.calls.last().second.launchSingleTop)
    }

    @Test
    fun aTemplateAppPageActionOpensItsPageWithItsParams() {
        val engine = StackEngine(MainRouter.Home)
        // Opens nothing.
        val uriHandler = object : UriHandler { override fun openUri(uri: String) = Unit }
        // Any link evaluation fails the test, so each action below must be handled as in-app
        // navigation.
        val opener = ExternalLinkOpener(LinkSource.TemplateAction, object : ExternalLinkGate {
            override fun evaluate(source: LinkSource, raw: String, capability: Int) = error("no link expected")
        }, {}, {})
        val host = NavigatorTemplateActionHost(MyukoNavigator(engine), TemplateActionOrigin.InApp, Toaster, uriHandler, opener)

        // An app-page action naming the films page, with its params.
        val action = TemplateAction.parse(Json.parseToJsonElement("""{"to":"app","page":"films","params":{"categoryId":"3"}}"""))
        dispatchTemplateAction(action!!, host)
        assertEquals(FilmsRouter("3"), engine.stack.last())

        val video = TemplateAction.parse(Json.parseToJsonElement("""{"to":"app","page":"video","params":{"videoId":"301"}}"""))
        dispatchTemplateAction(video!!, host)
        // The video page opens its episode route without starting playback.
        assertEquals(EpisodeRouter(videoId = "301", startsPlaybackOnEnter = false), engine.stack.last())

        // The play page opens its episode playing.
        val play = TemplateAction.parse(Json.parseToJsonElement("""{"to":"app","page":"play","params":{"videoId":"301","episode":"2"}}"""))
        dispatchTemplateAction(play!!, host)
        // The "2" param arrives as a string and becomes episode number 2.
        assertEquals(EpisodeRouter(videoId = "301", initialEpisodeNum = 2, startsPlaybackOnEnter = true), engine.stack.last())

        // A search action opens the search page with its keyword.
        dispatchTemplateAction(TemplateAction.parse(Json.parseToJsonElement("""{"to":"search","keyword":"星"}"""))!!, host)
        assertEquals(SearchRouter(keyword = "星"), engine.stack.last())
    }
}
