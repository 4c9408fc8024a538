package com.yy.myuko.shared.presentation.widget.dynamic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.yy.myuko.feature.dynamiclayout.composer.ComponentBuilder
import com.yy.myuko.feature.dynamiclayout.models.ComponentTypes
import com.yy.myuko.feature.dynamiclayout.condition.ConditionContext
import com.yy.myuko.feature.dynamiclayout.models.ComponentNode
import com.yy.myuko.shared.data.app.ClientBuildInfo
import com.yy.myuko.shared.domain.auth.AuthRepository
import com.yy.myuko.shared.domain.auth.model.LoginState
import kotlinx.coroutines.flow.MutableStateFlow
import org.koin.mp.KoinPlatform

/**
 * Remote switch that swaps real blurs for drawn look-alikes (radial gradients) where blur is slow;
 * set from the client config key `perf.blur_downgrade.enabled` ("1" on, "0" off).
 */
object RenderEffectBlurDowngrade {
    @Volatile
    var active: Boolean = false
        private set

    fun applyConfigs(configs: Map<String, String>?) {
        when (configs?.get("perf.blur_downgrade.enabled")?.trim()) {
            "1" -> active = true
            "0" -> active = false
        }
    }
}

/** A blur the debug switch [NoRenderEffectBlurDebug] can turn off. */
fun Modifier.debugSkippableBlur(radius: Dp, edgeTreatment: BlurredEdgeTreatment): Modifier =
    if (NoRenderEffectBlurDebug.INSTANCE.skipAllBlur) this else blur(radius, edgeTreatment)

/** The skins background node for a dynamic layout. */
fun ComponentTypes.skinsBackgroundBox(id: String? = null): ComponentNode =
    with(ComponentBuilder) { SkinsBackgroundBox(id) }

/** The conditions home templates are shown under: login state, platform and client version. */
@Composable
fun rememberHomeTemplateConditionContext(): ConditionContext {
    val loginFlow = remember {
        KoinPlatform.getKoinOrNull()?.getOrNull<AuthRepository>()?.loginState ?: MutableStateFlow(LoginState.Unknown)
    }
    val login by loginFlow.collectAsState()
    val loggedIn = when (login) {
        is LoginState.LoggedIn -> true
        LoginState.LoggedOut -> false
        else -> null
    }
    return remember(loggedIn) {
        ConditionContext(loggedIn = loggedIn, platform = "android", clientVer = ClientBuildInfo.versionCode)
    }
}

/** Debug preview of the mask blur: names the [mode] being previewed over the content. */
@Composable
fun MaskBlurPreviewOverlay(mode: MaskGradientBlur.Mode) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopEnd) {
        Text("mask blur: ${mode.name}", color = Color.Red, modifier = Modifier.padding(8.dp))
    }
}
