package com.yy.myuko.shared.presentation.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import com.yy.myuko.shared.domain.push.PushClickLink
import com.yy.myuko.shared.presentation.widget.dynamic.action.TemplateActionHost
import com.yy.myuko.shared.presentation.widget.dynamic.action.dispatchTemplateAction
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow

/** What covers the app root: the splash, or nothing. */
enum class OverlayPhase { Splash, None }

/** The splash overlay is over once its animation finished and the home screen was released under it. */
internal fun splashOverlayFinished(splashFinished: Boolean, coldStartReleased: Boolean): Boolean =
    splashFinished && coldStartReleased

/** Whether the cold start let the home screen compose (the activity is up). */
@Composable
internal fun rememberColdStartHomeReleased(): State<Boolean> {
    val activityUp = ColdStartHomeStaging.activityUp.collectAsState()
    return remember(activityUp) { derivedStateOf { activityUp.value } }
}

/** Runs once no overlay covers the app any more: the splash's fade is recorded as started. */
internal fun noOverlayEffect() {
    ColdStartHomeStaging.onSplashFadeStart()
}

/** Whether a mandatory update holds the app behind its overlay. */
object MandatoryHoldSignal {
    val holding = MutableStateFlow(false)
}

/**
 * Which callers asked to draw behind the navigation bar; the safe area pads by the navigation bar
 * insets only while none does.
 */
class AppNavigationSafeAreaState {
    private val drawBehind = mutableStateMapOf<Any, Boolean>()

    val shouldConsumeNavigationBarInsets: Boolean by derivedStateOf { drawBehind.values.none { it } }

    fun setDrawBehindNavigationBar(token: Any, enabled: Boolean) {
        if (enabled) drawBehind[token] = true else drawBehind.remove(token)
    }
}

/** Hands each pending push click link, once taken, to [host] as its template action. */
internal fun pushClickLinkCollector(host: TemplateActionHost): FlowCollector<String?> = FlowCollector { link ->
    val action = link?.let { PushClickLink.take(it) } ?: return@FlowCollector
    dispatchTemplateAction(action, host)
}
