package com.yy.myuko.core.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import kotlin.reflect.KType

/**
 * Defaults to null, so NavEntryBackInterceptor does nothing outside an MyukoNavHost whose engine
 * is a NavigationCompose2xEngine.
 */
private val LocalNavEntryBackEngine = staticCompositionLocalOf<NavigationCompose2xEngine?> { null }

/**
 * 封装的路由框架
 *
 * 框架屏蔽了导航具体实现（Navigation 与 Navigation Compose 的 1.x 及 2.x 版本），使用前需要先创建实现类：
 *
 * ```
 * class AppNavigator(
 *     engine: NavigatorEngine,
 * ) : MyukoNavigator(engine){
 *
 *     companion object {
 *
 *         val instance: AppNavigator by lazy {
 *             AppNavigator(engine = provideEngine())
 *         }
 *     }
 *
 * }
 * ```
 *
 * 在导航处使用：
 *
 * ```
 * MyukoNavHost(
 *     modifier = modifier,
 *     navigator = AppNavigator.instance,
 *     startRoute = Launch,
 *     provider = ::navigationHost
 * )
 * ```
 *
 * 在对应路由处使用：
 *
 * ```
 * fun NavGraphBuilder.launch() {
 *     route<Launch>(content = {
 *         val vm = viewModel<LaunchViewModel>()
 *         LaunchRoute(
 *             modifier = Modifier,
 *             uiState = vm.uiState.collectAsStateValue(),
 *             onIntentChange = { vm.processIntent(it) },
 *             emitter = vm.effect
 *         )
 *     }, typeMap = emptyMap())
 * }
 * ```
 *
 * 使用 [MyukoNavigator] 的子类即可跳转路由，如：`AppNavigator.instance.navigate(Main)` 。
 * 注意：[MyukoNavHost]  的所有参数都会影响路由框架的使用，特别是 [transitionProvider] 会影响路由跳转时的过渡动画。
 *
 * @param navigator 导航
 * @param startRoute 初始路由信息
 * @param transitionProvider 路由导航过渡器
 * @param modifier 修改器
 * @param alignment 内容对齐方式
 * @param map 路由类型对应关系
 * @param provider 导航图构建
 */
@Composable
fun <T : Any> MyukoNavHost(
    navigator: MyukoNavigator,
    startRoute: T,
    transitionProvider: NavTransitionProvider = NavTransitionProvider.none,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.TopStart,
    map: Map<KType, @JvmSuppressWildcards NavType<*>> = emptyMap(),
    provider: NavGraphBuilder.() -> Unit
) {
    // rememberNavController keeps one controller across recompositions, so the same instance is
    // handed to the navigator on every pass.
    navigator.setNavController(rememberNavController())
    val navController = navigator.collectNavigatorAsState()
    val engine = navigator.engine
    // The safe cast yields null for other engine types, which turns NavEntryBackInterceptor into a
    // no-op for them.
    CompositionLocalProvider(value = LocalNavEntryBackEngine provides engine as? NavigationCompose2xEngine) {
        NavHost(
            navController = navController.value,
            startDestination = startRoute,
            modifier = modifier,
            contentAlignment = alignment,
            route = null,
            typeMap = map,
            enterTransition = transitionProvider.enterTransition(),
            exitTransition = transitionProvider.exitTransition(),
            popEnterTransition = transitionProvider.popEnterTransition(),
            popExitTransition = transitionProvider.popExitTransition(),
            sizeTransform = transitionProvider.sizeTransform(),
            builder = provider
        )
    }
}

/**
 * 当前页面下方还有页面时拦截返回事件，并回退路由栈
 *
 * @param entry 当前路由栈条目
 */
@OptIn(ExperimentalComposeUiApi::class)
@Suppress("FunctionName")
@Composable
fun NavEntryBackInterceptor(entry: NavBackStackEntry) {
    // Without a provided engine, no back handler is registered and back events reach outer
    // handlers.
    val engine = LocalNavEntryBackEngine.current ?: return
    // Cached per (engine, entry) pair and recomputed only when either of them changes.
    val hasBelow = remember(engine, entry) { engine.hasPageBelow(entry) }
    // Remembered per engine so that BackHandler receives a stable callback across recompositions.
    val onPop = remember(engine) { { engine.popBackStack() } }
    BackHandler(enabled = hasBelow, onPop)
}

/** [NavEntryBackInterceptor] for this entry. */
@Suppress("FunctionName")
@JvmName("NavEntryBackInterceptorOf")
@Composable
fun NavBackStackEntry.NavEntryBackInterceptor() = NavEntryBackInterceptor(this)
