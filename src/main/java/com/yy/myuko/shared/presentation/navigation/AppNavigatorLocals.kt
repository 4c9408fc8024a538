package com.yy.myuko.shared.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import com.yy.myuko.core.platform.MyukoBuildConfig
import com.yy.myuko.core.ui.navigation.LocalNavigator
import com.yy.myuko.core.ui.navigation.MyukoNavigator
import kotlinx.serialization.Serializable

/** Whether a navigation transition is running; content defers its heavy work while it is true. */
val LocalNavigationTransitioning = staticCompositionLocalOf<State<Boolean>> { mutableStateOf(false) }

/** Makes [navigator] the [LocalNavigator] of [content]. */
@Composable
fun ProvideAppNavigator(navigator: MyukoNavigator, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalNavigator provides navigator, content = content)
}

/** While [consume] is true, every pointer event is swallowed before the content underneath sees it. */
fun Modifier.consumePointerInputWhen(consume: Boolean): Modifier =
    if (consume) {
        pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    awaitPointerEvent().changes.forEach { it.consume() }
                }
            }
        }
    } else {
        this
    }

/** The debug switch that debug-only diagnostics (such as the ad SDK's debug mode) follow: on in debug builds. */
object DebugPropertyGate {
    val enabled: Boolean get() = MyukoBuildConfig.isDebug()
}

/** A server-defined template page, by [pageId]. */
@Serializable
data class TemplatePageRouter(val pageId: String) : com.yy.myuko.core.ui.navigation.NavRouter

/**
 * Like the Boolean form, but [consume] is read as each event arrives, so switching it on or off
 * needs no recomposition.
 */
fun Modifier.consumePointerInputWhen(consume: State<Boolean>): Modifier =
    pointerInput(consume) {
        awaitPointerEventScope {
            while (true) {
                val changes = awaitPointerEvent().changes
                if (consume.value) changes.forEach { it.consume() }
            }
        }
    }
