/*
 * Defines the navigator that pages use to change routes, and its default implementation, which
 * hands every request to a NavigatorEngine. The host must call setNavController before
 * collectNavigatorAsState is read, because that state throws until a controller exists. Each
 * navigate call first asks the guards, then marks the route class with NavigationStartMarks, then
 * passes the built options to the engine.
 */
package com.yy.myuko.core.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import org.koin.core.context.GlobalContext
import kotlin.reflect.KClass

/**
 * Reading this without a provider throws during composition instead of giving a default.
 */
val LocalNavigator = compositionLocalOf<MyukoNavigator> {
    error("Navigator not found")
}

/**
 * With no engine given, NavigationCompose2xEngine is used.
 */
fun MyukoNavigator(
    engine: NavigatorEngine? = null
): MyukoNavigator {
    return MyukoNavigatorImpl(
        engine = engine ?: NavigationCompose2xEngine()
    )
}

/**
 * 导航器：页面通过它跳转路由，具体导航由 [engine] 执行。
 */
interface MyukoNavigator {
    val engine: NavigatorEngine

    fun setNavController(navController: NavHostController)

    /** The controller last handed over by [MyukoNavHost], as compose state. */
    @Composable
    fun collectNavigatorAsState(): State<NavHostController>

    /** Navigates to [route] unless a registered [NavGuard] drops it. */
    fun navigate(route: NavRouter, builder: NavOptionsBuilder.() -> Unit = {})

    fun navigateUp(): Boolean

    fun popBackStack()
}

/**
 * 跳转选项构建器，产出 [NavOptions]。
 */
class NavOptionsBuilder {
    var launchSingleTop: Boolean = false
    var restoreState: Boolean = false
    /**
     * Only one target is kept, so a later popUpTo call replaces an earlier one.
     */
    private var popUpTo: PopUpToTarget? = null

    class PopUpToBuilder {
        var inclusive: Boolean = false
        var saveState: Boolean = false
    }

    fun popUpTo(klass: KClass<out NavRouter>, block: PopUpToBuilder.() -> Unit = {}) {
        val options = PopUpToBuilder().apply(block)
        popUpTo = PopUpToTarget.Class(klass, options.inclusive, options.saveState)
    }

    inline fun <reified T : NavRouter> popUpTo(noinline block: PopUpToBuilder.() -> Unit = {}) = popUpTo(T::class, block)

    /**
     * With nothing set, this equals NavOptions.empty().
     */
    fun build(): NavOptions = NavOptions(popUpTo, launchSingleTop, restoreState)
}

/**
 * Guards come from Koin's [NavGuard] definitions when Koin is started.
 */
internal class MyukoNavigatorImpl(
    override val engine: NavigatorEngine,
    private val guards: () -> List<NavGuard> = { GlobalContext.getOrNull()?.getAll<NavGuard>().orEmpty() },
) : MyukoNavigator {
    // Stays null until setNavController runs; as compose state, readers recompose when it changes.
    private val navController = mutableStateOf<NavHostController?>(null)

    override fun setNavController(navController: NavHostController) {
        // The engine gets the controller before observers see it, so a recomposition caused by the
        // new value finds the engine already set.
        engine.setNavController(navController)
        this.navController.value = navController
    }

    @Composable
    override fun collectNavigatorAsState(): State<NavHostController> {
        val controller = navController
        // derivedStateOf rereads the value, so the returned State follows later controllers.
        return remember(controller) { derivedStateOf { checkNotNull(controller.value) { "NavController not set" } } }
    }

    override fun navigate(route: NavRouter, builder: NavOptionsBuilder.() -> Unit) {
        // The guards are fetched again on every call. A single false drops the route silently,
        // with no mark and no engine call. If Koin has not started, the list is empty and every
        // route passes.
        if (guards().any { !it.shouldProceed(route) }) return
        NavigationStartMarks.mark(route::class)
        // A new builder per call keeps options from carrying over between calls.
        engine.navigate(route, NavOptionsBuilder().apply(builder).build())
    }

    override fun navigateUp(): Boolean = engine.navigateUp()

    override fun popBackStack() = engine.popBackStack()
}

/** Same local as [LocalNavigator]. */
@get:JvmName("localNavigator")
val localNavigator get() = LocalNavigator
